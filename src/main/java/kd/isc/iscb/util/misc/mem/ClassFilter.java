package kd.isc.iscb.util.misc.mem;

/**
 * Tells ObjectSizeCalculator which classes not to count.
 */
public abstract class ClassFilter {

	public abstract boolean isIgnored(Class<?> clazz);
}
