package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import kd.isc.iscb.util.dt.D;

/**
 * String helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** The text of o (a throwable gives its message) cut to at most maxLength characters. */
	public static String trim(Object o, int maxLength) {
		String s = o instanceof Throwable ? getMessage((Throwable) o) : D.s(o);
		if (s == null || s.length() <= maxLength) {
			return s;
		}
		return s.substring(0, Math.max(0, maxLength));
	}

	/** s without leading and trailing blanks, or defaultValue when that is empty. */
	public static String trim(String s, String defaultValue) {
		String t = s == null ? "" : s.trim();
		return t.isEmpty() ? defaultValue : t;
	}

	/** Joins the items of a collection or an array with ",". */
	public static String join(Object items) {
		return join(items, ",");
	}

	/** Joins the items of a collection or an array (or a single value) with the separator. */
	public static String join(Object items, String separator) {
		if (items == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		if (items instanceof Iterable) {
			boolean first = true;
			for (Object o : (Iterable<?>) items) {
				if (!first) {
					sb.append(separator);
				}
				sb.append(D.s(o));
				first = false;
			}
			return sb.toString();
		}
		if (items.getClass().isArray()) {
			int n = Array.getLength(items);
			for (int i = 0; i < n; i++) {
				if (i > 0) {
					sb.append(separator);
				}
				sb.append(D.s(Array.get(items, i)));
			}
			return sb.toString();
		}
		return D.s(items);
	}

	/** Splits s at each separator (empty parts kept); null gives an empty array. */
	public static String[] split(String s, char separator) {
		if (s == null) {
			return new String[0];
		}
		List<String> parts = new ArrayList<String>();
		int i = 0;
		for (int j = s.indexOf(separator); j >= 0; j = s.indexOf(separator, i)) {
			parts.add(s.substring(i, j));
			i = j + 1;
		}
		parts.add(s.substring(i));
		return parts.toArray(new String[parts.size()]);
	}

	/** The stack trace of e as text. */
	public static String toString(Throwable e) {
		if (e == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/** The message of e, or its class name when it has none. */
	public static String getMessage(Throwable e) {
		if (e == null) {
			return "";
		}
		String m = e.getMessage();
		return m == null || m.isEmpty() ? e.getClass().getName() : m;
	}

	/** The messages of e and its causes, one per line, without repeats. */
	public static String getCascadeMessage(Throwable e) {
		StringBuilder sb = new StringBuilder();
		Collection<String> seen = new ArrayList<String>();
		for (int n = 0; e != null && n < 16; e = e.getCause(), n++) {
			String m = getMessage(e);
			boolean repeated = false;
			for (String s : seen) {
				if (s.contains(m)) {
					repeated = true;
					break;
				}
			}
			if (!repeated) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(m);
				seen.add(m);
			}
			if (e.getCause() == e) {
				break;
			}
		}
		return sb.toString();
	}

	public static byte[] toBytes(UUID uuid) {
		ByteBuffer b = ByteBuffer.allocate(16);
		b.putLong(uuid.getMostSignificantBits());
		b.putLong(uuid.getLeastSignificantBits());
		return b.array();
	}

	/**
	 * Hides the middle of s: keeps keep characters at each end and puts the first hex digits of the murmur
	 * hash of s in between, so equal values stay recognisable without being shown.
	 */
	public static String hashMask(String s, int keep) {
		if (s == null) {
			return null;
		}
		if (s.length() <= keep * 2) {
			return Hash.mur16(s).substring(0, 8);
		}
		return s.substring(0, keep) + "*" + Hash.mur16(s).substring(0, 8) + "*" + s.substring(s.length() - keep);
	}
}
