package kd.isc.iscb.util.script.encoding;

public final class Hex {
	private Hex() {
	}

	/** True if s is a non-empty string of decimal digits. */
	public static boolean isNumber(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}
}
