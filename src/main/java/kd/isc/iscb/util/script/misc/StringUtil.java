/*
 * Null-tolerant string checks: null counts as empty, and two nulls are equal.
 */
package kd.isc.iscb.util.script.misc;

public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
