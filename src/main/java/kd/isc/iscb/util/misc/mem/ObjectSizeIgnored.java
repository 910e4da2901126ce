package kd.isc.iscb.util.misc.mem;

/**
 * Marks objects that ObjectSizeCalculator does not count (shared or cached objects).
 */
public interface ObjectSizeIgnored {
}
