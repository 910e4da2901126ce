package kd.isc.iscb.util.script.core;

/** Compile-context marker: the name is read and written in the runtime context. */
public final class Reference implements Identifier {
	private final String name;

	private Reference(String name) {
		this.name = name;
	}

	public static Reference create(String name) {
		return new Reference(name);
	}

	public String name() {
		return name;
	}

	public String toString() {
		return name;
	}
}
