package kd.isc.iscb.util.script.feature.tool.string;

public final class RTrim {
	private RTrim() {
	}

	/** Removes trailing blanks, then any of the given suffixes, repeatedly, from the value's text. */
	public static Object rtrim(Object value, String[] suffixes) {
		if (value == null) {
			return null;
		}
		String s = value.toString();
		boolean changed = true;
		while (changed) {
			changed = false;
			int n = s.length();
			while (n > 0 && Character.isWhitespace(s.charAt(n - 1))) {
				n--;
			}
			s = s.substring(0, n);
			if (suffixes != null) {
				for (String x : suffixes) {
					String t = x.trim();
					if (!t.isEmpty() && s.endsWith(t)) {
						s = s.substring(0, s.length() - t.length());
						changed = true;
					}
				}
			}
		}
		return s;
	}
}
