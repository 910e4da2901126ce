package kd.isc.iscb.util.script.context;

/** A set of named values a script reads and writes. */
public interface Context {
	Object get(String name);

	/** Returns false if the name cannot be written here. */
	boolean set(String name, Object value);

	boolean contains(String name);
}
