// Stand-in for the host platform's API (kd.bos): argument checks that throw IllegalArgumentException with the given message.
package kd.bos.orm.util;

public class Assert {
	public static void notNull(Object o, String message) {
		isTrue(o != null, message);
	}

	public static void isNull(Object o, String message) {
		isTrue(o == null, message);
	}

	public static void hasText(String s, String message) {
		isTrue(s != null && !s.trim().isEmpty(), message);
	}

	public static void isTrue(boolean b, String message) {
		if (!b) {
			throw new IllegalArgumentException(message);
		}
	}
}
