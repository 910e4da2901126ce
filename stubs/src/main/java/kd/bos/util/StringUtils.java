// Stand-in for the host platform's API (kd.bos): string tests.
package kd.bos.util;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNumeric(String s) {
		return !isEmpty(s) && s.chars().allMatch(Character::isDigit);
	}
}
