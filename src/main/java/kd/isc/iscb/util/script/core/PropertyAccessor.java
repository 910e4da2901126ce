package kd.isc.iscb.util.script.core;

/** Reads and writes a.b on instances of targetClass(). */
public interface PropertyAccessor {
	Class<?> targetClass();

	Object get(Object target, String property);

	Object set(Object target, String property, Object value);
}
