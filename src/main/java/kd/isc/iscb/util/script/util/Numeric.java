/*
 * Parses number literals and performs the script language's arithmetic over three kinds: floating
 * (Double, Float), decimal (BigDecimal, BigInteger) and integral (any other Number). calc and
 * compare use the wider kind of the two operands; integral results are narrowed to Integer when
 * they fit, and long overflow or an inexact division falls through to BigDecimal.
 */
package kd.isc.iscb.util.script.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/** Number parsing and the arithmetic of the script language (int/long, BigDecimal, double). */
public final class Numeric {
	private Numeric() {
	}

	/** Parses an integer (Integer or Long) or a decimal (BigDecimal); hex with 0x. */
	public static Number parse(String s) {
		s = s.trim();
		if (s.startsWith("0x") || s.startsWith("0X")) {
			return narrow(Long.parseLong(s.substring(2), 16));
		}
		BigDecimal d = new BigDecimal(s.startsWith("+") ? s.substring(1) : s);
		// A literal stays integral only without point or exponent and within long range: "12"
		// gives Integer 12, "3000000000" gives Long, while "12.0", "1e2" and
		// "99999999999999999999" stay BigDecimal.
		if (d.scale() <= 0 && s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0
				&& d.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0 && d.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0) {
			return narrow(d.longValue());
		}
		return d;
	}

	public static Number narrow(long v) {
		// The int cast round-trip tests the fit: 5 gives Integer 5, 2147483648 gives Long.
		return v == (int) v ? (Number) Integer.valueOf((int) v) : (Number) Long.valueOf(v);
	}

	private static int kind(Number a) {
		if (a instanceof BigDecimal || a instanceof BigInteger) {
			return 2;
		}
		return a instanceof Double || a instanceof Float ? 1 : 0;
	}

	static BigDecimal big(Number a) {
		if (a instanceof BigDecimal) {
			return (BigDecimal) a;
		}
		if (a instanceof BigInteger) {
			return new BigDecimal((BigInteger) a);
		}
		return kind(a) == 1 ? BigDecimal.valueOf(a.doubleValue()) : BigDecimal.valueOf(a.longValue());
	}

	/** op is one of + - * / %. */
	public static Number calc(char op, Number a, Number b) {
		int k = Math.max(kind(a), kind(b));
		// Double arithmetic applies when a Double or Float meets no decimal; dividing by zero here
		// gives Infinity or NaN instead of throwing.
		if (k == 1 && kind(a) != 2 && kind(b) != 2) {
			double x = a.doubleValue(), y = b.doubleValue();
			switch (op) {
			case '+': return x + y;
			case '-': return x - y;
			case '*': return x * y;
			case '/': return x / y;
			default: return x % y;
			}
		}
		if (k == 0) {
			// Exact long operations throw on overflow, and the catch redoes the operation in
			// BigDecimal, so Long.MAX_VALUE + 1 gives 9223372036854775808; division stays integral
			// only when exact, so 6 / 3 gives Integer 2 but 7 / 2 gives 3.5.
			long x = a.longValue(), y = b.longValue();
			try {
				switch (op) {
				case '+': return narrow(Math.addExact(x, y));
				case '-': return narrow(Math.subtractExact(x, y));
				case '*': return narrow(Math.multiplyExact(x, y));
				case '%': return narrow(x % y);
				default:
					if (y != 0 && x % y == 0) {
						return narrow(x / y);
					}
				}
			} catch (ArithmeticException e) {
				// overflow: go on with BigDecimal
			}
		}
		BigDecimal x = big(a), y = big(b);
		switch (op) {
		case '+': return x.add(y);
		case '-': return x.subtract(y);
		case '*': return x.multiply(y);
		case '%': return x.remainder(y);
		default:
			// Division uses 34-digit DECIMAL128 precision; after stripping trailing zeros a
			// negative scale is reset to 0, so 100 / 1 gives 100 rather than 1E+2.
			BigDecimal r = x.divide(y, MathContext.DECIMAL128).stripTrailingZeros();
			return r.scale() < 0 ? r.setScale(0) : r;
		}
	}

	public static int compare(Number a, Number b) {
		int k = Math.max(kind(a), kind(b));
		if (k == 0) {
			return Long.compare(a.longValue(), b.longValue());
		}
		if (k == 1 && kind(a) != 2 && kind(b) != 2) {
			return Double.compare(a.doubleValue(), b.doubleValue());
		}
		return big(a).compareTo(big(b));
	}

	public static boolean isZero(Number a) {
		// NaN counts as zero; integral and decimal values compare with 0, so BigDecimal 0.00 is
		// zero as well.
		return kind(a) == 1 ? a.doubleValue() == 0 || Double.isNaN(a.doubleValue()) : compare(a, 0) == 0;
	}
}
