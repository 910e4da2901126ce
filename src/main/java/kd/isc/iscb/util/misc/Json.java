/*
 * Converts between JSON text and plain Java values. toString sends a value through write, which
 * picks a branch by its runtime type and recurses through writeMap and writeList, passing an
 * indent depth (-1 for compact output). toObject parses with fastjson, and plain then copies the
 * result into LinkedHashMap and ArrayList. The static SERIALIZERS registry is shared by all
 * threads: register fills it, and find reads it for values that no built-in branch handles.
 */
package kd.isc.iscb.util.misc;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.isc.iscb.util.dt.D;

/**
 * JSON text to and from Map/List values. Maps, collections, arrays, strings, numbers, booleans and dates
 * are written here (dates as "yyyy-MM-dd HH:mm:ss", with ".SSS" when they have milliseconds; errors as the text of
 * ErrorSerializer); an object of a class a registered Serializer targets is written by it; other beans by fastjson. Parsing gives
 * LinkedHashMap, ArrayList, String, Integer/Long/BigInteger, BigDecimal, Boolean and null.
 */
public final class Json {

	/** Writes objects of one class (and its subclasses) as JSON text. */
	public interface Serializer {
		Class<?> getTargetClass();

		String toJson(Object o);
	}

	/**
	 * A copy-on-write list, so find and register can iterate while another thread registers. find
	 * scans it in registration order.
	 */
	private static final List<Serializer> SERIALIZERS = new CopyOnWriteArrayList<Serializer>();

	private Json() {
	}

	public static void register(Serializer serializer) {
		// A copy-on-write iterator works on a snapshot, so removing inside this loop does not
		// throw. The replacement goes to the end of the list.
		for (Serializer s : SERIALIZERS) {
			if (s.getTargetClass() == serializer.getTargetClass()) {
				SERIALIZERS.remove(s);
			}
		}
		SERIALIZERS.add(serializer);
	}

	public static String toString(Object o) {
		return toString(o, false);
	}

	public static String toString(Object o, boolean pretty) {
		StringBuilder sb = new StringBuilder(128);
		// An indent of 0 starts indented output at the top level; -1 keeps the whole text compact.
		write(sb, o, pretty ? 0 : -1);
		return sb.toString();
	}

	public static Object toObject(String text) {
		// Null or blank text gives null rather than a parse error.
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		// OrderedField keeps the keys in text order, and UseBigDecimal reads decimals as
		// BigDecimal rather than Double.
		return plain(JSON.parse(text, Feature.OrderedField, Feature.UseBigDecimal));
	}

	private static Object plain(Object o) {
		if (o instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) o;
			// Sized so the default 0.75 load factor never forces a resize: 6 entries give a
			// capacity of 9.
			Map<String, Object> r = new LinkedHashMap<String, Object>(m.size() * 4 / 3 + 1);
			for (Map.Entry<?, ?> e : m.entrySet()) {
				r.put(D.s(e.getKey()), plain(e.getValue()));
			}
			return r;
		}
		if (o instanceof Collection) {
			Collection<?> c = (Collection<?>) o;
			List<Object> r = new ArrayList<Object>(c.size());
			for (Object v : c) {
				r.add(plain(v));
			}
			return r;
		}
		return o;
	}

	/** indent < 0: compact. */
	private static void write(StringBuilder sb, Object o, int indent) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof String || o instanceof Character || o instanceof Enum) {
			quote(sb, o.toString());
		} else if (o instanceof Boolean) {
			sb.append(o);
		} else if (o instanceof BigDecimal) {
			// toPlainString avoids exponent form, so 1E+3 is written as 1000.
			sb.append(((BigDecimal) o).toPlainString());
		} else if (o instanceof Number) {
			writeNumber(sb, (Number) o);
		} else if (o instanceof Date) {
			Date d = (Date) o;
			// Whole-second dates and SQL dates and times go through D.s. A time such as 1500 ms
			// has a 500 ms remainder, so it gets the ".SSS" pattern.
			quote(sb, d instanceof java.sql.Date || d instanceof java.sql.Time || d.getTime() % 1000 == 0 ? D.s(d)
					: D.format(d, "yyyy-MM-dd HH:mm:ss.SSS"));
		} else if (o instanceof Map) {
			writeMap(sb, (Map<?, ?>) o, indent);
		} else if (o instanceof Collection) {
			writeList(sb, ((Collection<?>) o).toArray(), indent);
		} else if (o instanceof Throwable) {
			quote(sb, ErrorSerializer.text((Throwable) o));
		} else if (o instanceof byte[]) {
			// byte[] is tested before the general array branch, so bytes become one Base64 string
			// instead of a list of numbers.
			quote(sb, java.util.Base64.getEncoder().encodeToString((byte[]) o));
		} else if (o.getClass().isArray()) {
			// Array.get boxes the elements of primitive arrays, so int[] and the like reuse
			// writeList.
			Object[] items = new Object[Array.getLength(o)];
			for (int i = 0; i < items.length; i++) {
				items[i] = Array.get(o, i);
			}
			writeList(sb, items, indent);
		} else {
			Serializer s = find(o.getClass());
			if (s != null) {
				// The serializer's text is appended as it stands and does not follow the
				// indentation.
				sb.append(s.toJson(o));
			} else {
				// With circular-reference detection off, an object reached twice is written out in
				// full each time.
				sb.append(JSON.toJSONString(o, SerializerFeature.WriteDateUseDateFormat,
						SerializerFeature.WriteBigDecimalAsPlain, SerializerFeature.DisableCircularReferenceDetect));
			}
		}
	}

	private static Serializer find(Class<?> cls) {
		for (Serializer s : SERIALIZERS) {
			// Matches the target class or any subclass of it. The first matching serializer in
			// list order wins.
			if (s.getTargetClass().isAssignableFrom(cls)) {
				return s;
			}
		}
		return null;
	}

	private static void writeNumber(StringBuilder sb, Number n) {
		if (n instanceof Double || n instanceof Float) {
			double d = n.doubleValue();
			// NaN and Infinity have no JSON form, so they are written as null.
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				sb.append("null");
				return;
			}
			// Goes through the decimal string: 100.0 is stripped to 1E+2 and printed plainly as
			// 100, and 1.50f prints as 1.5.
			sb.append(new BigDecimal(n.toString()).stripTrailingZeros().toPlainString());
			return;
		}
		sb.append(n);
	}

	private static void writeMap(StringBuilder sb, Map<?, ?> m, int indent) {
		if (m.isEmpty()) {
			sb.append("{}");
			return;
		}
		sb.append('{');
		boolean first = true;
		for (Map.Entry<?, ?> e : m.entrySet()) {
			if (!first) {
				sb.append(',');
			}
			first = false;
			// Each entry starts on a new line one level deeper; in compact mode the depth stays
			// -1.
			newLine(sb, indent < 0 ? -1 : indent + 1);
			// A null key is written as the string "null".
			quote(sb, String.valueOf(e.getKey()));
			sb.append(indent < 0 ? ":" : ": ");
			write(sb, e.getValue(), indent < 0 ? -1 : indent + 1);
		}
		// The closing brace goes back to the parent's depth.
		newLine(sb, indent);
		sb.append('}');
	}

	private static void writeList(StringBuilder sb, Object[] items, int indent) {
		if (items.length == 0) {
			sb.append("[]");
			return;
		}
		sb.append('[');
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			newLine(sb, indent < 0 ? -1 : indent + 1);
			write(sb, items[i], indent < 0 ? -1 : indent + 1);
		}
		newLine(sb, indent);
		sb.append(']');
	}

	private static void newLine(StringBuilder sb, int indent) {
		// A negative depth writes no whitespace at all.
		if (indent >= 0) {
			sb.append('\n');
			for (int i = 0; i < indent; i++) {
				sb.append('\t');
			}
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
