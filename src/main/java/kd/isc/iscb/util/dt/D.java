package kd.isc.iscb.util.dt;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import kd.isc.iscb.util.err.DataTypeError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.except.UneatableException;

/**
 * Null-tolerant conversions of values (strings, numbers, booleans, dates) used everywhere.
 */
public final class D {

	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	private static final String DATETIME = "yyyy-MM-dd HH:mm:ss";

	private D() {
	}

	/** To String, trimmed; null and blank text give null. Dates are written as yyyy-MM-dd HH:mm:ss (a java.sql.Date as yyyy-MM-dd). */
	public static String s(Object o) {
		if (o == null || o instanceof String) {
			String s = o == null ? "" : ((String) o).trim();
			return s.isEmpty() ? null : s;
		}
		if (o instanceof BigDecimal) {
			return ((BigDecimal) o).toPlainString();
		}
		if (o instanceof java.sql.Date) {
			return format((Date) o, "yyyy-MM-dd");
		}
		if (o instanceof java.sql.Time) {
			return format((Date) o, "HH:mm:ss");
		}
		if (o instanceof Date) {
			return format((Date) o, DATETIME);
		}
		if (o instanceof char[]) {
			return new String((char[]) o);
		}
		if (o instanceof byte[]) {
			return new String((byte[]) o, UTF_8);
		}
		if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return Long.toString((long) d);
			}
		}
		return o.toString();
	}

	/** To long; null and blank give 0. */
	public static long l(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		if (o == null) {
			return 0L;
		}
		if (o instanceof Date) {
			return ((Date) o).getTime();
		}
		if (o instanceof Boolean) {
			return ((Boolean) o) ? 1L : 0L;
		}
		if (o instanceof Character) {
			return ((Character) o).charValue() - '0';
		}
		String s = o.toString().trim();
		if (s.isEmpty()) {
			return 0L;
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return new BigDecimal(s).longValue();
		}
	}

	/** To int; null and blank give 0. */
	public static int i(Object o) {
		return o instanceof Number ? ((Number) o).intValue() : (int) l(o);
	}

	/** To boolean: true for Boolean.TRUE, a non-zero number, or "true", "1", "yes", "y", "on" (any case). */
	public static boolean x(Object o) {
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		if (o == null) {
			return false;
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue() != 0;
		}
		String s = o.toString().trim();
		return "true".equalsIgnoreCase(s) || "1".equals(s) || "yes".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s)
				|| "on".equalsIgnoreCase(s);
	}

	/** To BigDecimal; null and blank give null. */
	public static BigDecimal n(Object o) {
		if (o == null || o instanceof BigDecimal) {
			return (BigDecimal) o;
		}
		if (o instanceof BigInteger) {
			return new BigDecimal((BigInteger) o);
		}
		if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
			return BigDecimal.valueOf(((Number) o).longValue());
		}
		if (o instanceof Number) {
			return new BigDecimal(o.toString());
		}
		if (o instanceof Boolean) {
			return ((Boolean) o) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (o instanceof Date) {
			return BigDecimal.valueOf(((Date) o).getTime());
		}
		String s = o.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	/**
	 * To Timestamp; null and blank give null. Accepts dates, millis, calendars, java.time values and the
	 * strings yyyy-MM-dd[ HH:mm[:ss[.SSS]]] (also with '/' or 'T', and a zone suffix) or digits (millis).
	 */
	public static Timestamp t(Object o) {
		if (o == null || o instanceof Timestamp) {
			return (Timestamp) o;
		}
		if (o instanceof Date) {
			return new Timestamp(((Date) o).getTime());
		}
		if (o instanceof Number) {
			return new Timestamp(((Number) o).longValue());
		}
		if (o instanceof Calendar) {
			return new Timestamp(((Calendar) o).getTimeInMillis());
		}
		if (o instanceof LocalDateTime) {
			return Timestamp.valueOf((LocalDateTime) o);
		}
		if (o instanceof LocalDate) {
			return Timestamp.valueOf(((LocalDate) o).atStartOfDay());
		}
		if (o instanceof ZonedDateTime) {
			return Timestamp.from(((ZonedDateTime) o).toInstant());
		}
		if (o instanceof OffsetDateTime) {
			return Timestamp.from(((OffsetDateTime) o).toInstant());
		}
		String s = o.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		return parseTime(s);
	}

	private static Timestamp parseTime(String s) {
		if (isDigits(s) && s.length() != 8) {
			return new Timestamp(Long.parseLong(s));
		}
		String v = s.replace('/', '-');
		TimeZone zone = null;
		int t = v.indexOf('T');
		if (t > 0) {
			v = v.substring(0, t) + ' ' + v.substring(t + 1);
			int z = zoneStart(v, t + 1);
			if (z > 0) {
				String zs = v.substring(z);
				zone = TimeZone.getTimeZone("Z".equals(zs) ? "GMT" : "GMT" + zs);
				v = v.substring(0, z);
			}
		}
		String frac = null;
		int dot = v.lastIndexOf('.');
		if (dot > 0 && v.indexOf(':') > 0 && dot < v.length() - 1 && isDigits(v.substring(dot + 1))) {
			frac = v.substring(dot + 1);
			v = v.substring(0, dot);
		}
		for (String p : new String[] { DATETIME, "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyyMMdd" }) {
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			if (zone != null) {
				f.setTimeZone(zone);
			}
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(v, pos);
			if (d != null && pos.getIndex() == v.length()) {
				Timestamp ts = new Timestamp(d.getTime());
				if (frac != null) {
					ts.setNanos(Integer.parseInt((frac + "000000000").substring(0, 9)));
				}
				return ts;
			}
		}
		throw DataTypeError.INVALID_DATE_STRING.create(null, s);
	}

	private static int zoneStart(String v, int from) {
		for (int i = from; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c == 'Z' || c == '+' || c == '-') {
				return i;
			}
		}
		return -1;
	}

	private static boolean isDigits(String s) {
		int i = s.startsWith("-") ? 1 : 0;
		if (i == s.length()) {
			return false;
		}
		for (; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static String format(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Returns an unchecked exception for t: t itself if it is unchecked, its target if it is a reflection or
	 * execution wrapper, otherwise an IscBizException with t as its cause. Errors are thrown as they are.
	 */
	public static RuntimeException e(Throwable t) {
		while ((t instanceof InvocationTargetException || t instanceof ExecutionException) && t.getCause() != null) {
			t = t.getCause();
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		return new IscBizException(t);
	}

	/** True when t or one of its causes is a java.lang.Error (out of memory, stack overflow, ...). */
	public static boolean isError(Throwable t) {
		for (int n = 0; t != null && n < 32; t = t.getCause(), n++) {
			if (t instanceof Error) {
				return true;
			}
		}
		return false;
	}

	/** True when retrying cannot help: an Error, a cancellation or an UneatableException in the cause chain. */
	public static boolean isFatal(Throwable t) {
		for (int n = 0; t != null && n < 32; t = t.getCause(), n++) {
			if (t instanceof Error || t instanceof TaskCancelException || t instanceof UneatableException) {
				return true;
			}
		}
		return false;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static List<Object> asList(Object... items) {
		return Arrays.asList(items);
	}
}
