/*
 * Holds a fixed pair of bounds of any type, as given, and prints them as "[low, high]", e.g. "[1,
 * 5]".
 */
package kd.isc.iscb.util.script.data;

/** A closed range of values [lBound, uBound]. */
public class ValueRange<T> {
	private final T lBound, uBound;

	public ValueRange(T lBound, T uBound) {
		this.lBound = lBound;
		this.uBound = uBound;
	}

	public T getLBound() {
		return lBound;
	}

	public T getUBound() {
		return uBound;
	}

	public String toString() {
		return "[" + lBound + ", " + uBound + "]";
	}
}
