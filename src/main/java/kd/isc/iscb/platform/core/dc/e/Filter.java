/*
 * Evaluates a list of filter rows against one data map. matches turns the rows into tokens (left
 * brackets, the row's boolean test result, right brackets, then the AND or OR link to the next
 * row). A recursive-descent parser reads these tokens: expr handles OR, term handles AND, and
 * factor handles brackets and values, so AND binds tighter. Each row is tested eagerly, comparing
 * the column's value with compare, which tries numbers, then dates, booleans and finally strings.
 * If no rows are left, every record matches.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.isc.iscb.platform.core.dc.e.v.PropertyEvaluator;
import kd.isc.iscb.util.dt.D;

/**
 * 内存中的数据过滤条件：括号优先，AND 优先于 OR。
 */
public class Filter {

	private static final String AND = "AND";
	private static final String OR = "OR";
	private final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	public Filter(List<Map<String, Object>> items) {
		if (items != null) {
			for (Map<String, Object> item : items) {
				if (item != null && !item.isEmpty()) {
					this.items.add(item);
				}
			}
		}
	}

	public boolean matches(Map<String, Object> data) {
		if (items.isEmpty()) {
			return true;
		}
		List<Object> tokens = new ArrayList<Object>();
		for (int i = 0; i < items.size(); i++) {
			Map<String, Object> item = items.get(i);
			// Example: rows A "(" OR, B ")" AND, C give the tokens ( a OR b ) AND c, which
			// evaluates as (a||b)&&c.
			addBrackets(tokens, D.s(item.get("filter_left_bracket")), '(');
			tokens.add(test(item, data));
			addBrackets(tokens, D.s(item.get("filter_right_bracket")), ')');
			if (i < items.size() - 1) {
				// Any link other than OR, compared case-insensitively after trimming quotes,
				// becomes AND, including null; the last row's link is never used.
				tokens.add(OR.equalsIgnoreCase(trim(D.s(item.get("filter_link")))) ? OR : AND);
			}
		}
		// pos is a one-element cursor shared by expr, term and factor as they consume tokens.
		int[] pos = new int[1];
		// Parsing stops at the first token that cannot continue the expression, so any tokens
		// after it do not affect the result.
		return expr(tokens, pos);
	}

	private static void addBrackets(List<Object> tokens, String s, char c) {
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == c) {
					tokens.add(String.valueOf(c));
				}
			}
		}
	}

	private static boolean expr(List<Object> tokens, int[] pos) {
		boolean r = term(tokens, pos);
		while (pos[0] < tokens.size() && OR.equals(tokens.get(pos[0]))) {
			pos[0]++;
			boolean t = term(tokens, pos);
			r = r || t;
		}
		return r;
	}

	private static boolean term(List<Object> tokens, int[] pos) {
		boolean r = factor(tokens, pos);
		while (pos[0] < tokens.size() && AND.equals(tokens.get(pos[0]))) {
			pos[0]++;
			boolean t = factor(tokens, pos);
			r = r && t;
		}
		return r;
	}

	private static boolean factor(List<Object> tokens, int[] pos) {
		// Running out of tokens counts as true, so a trailing AND or an unclosed group does not
		// fail the match.
		if (pos[0] >= tokens.size()) {
			return true;
		}
		Object t = tokens.get(pos[0]++);
		if ("(".equals(t)) {
			boolean r = expr(tokens, pos);
			if (pos[0] < tokens.size() && ")".equals(tokens.get(pos[0]))) {
				pos[0]++;
			}
			return r;
		}
		if (t instanceof Boolean) {
			boolean r = (Boolean) t;
			// A right bracket with no matching left bracket before it is consumed here; balanced
			// ones are left for the enclosing group.
			while (pos[0] < tokens.size() && ")".equals(tokens.get(pos[0])) && unbalanced(tokens, pos[0])) {
				pos[0]++;
			}
			return r;
		}
		// Any other token in value position, such as a stray AND, OR or ")", is skipped and the
		// next factor is read.
		return factor(tokens, pos);
	}

	// 多余的右括号直接跳过
	private static boolean unbalanced(List<Object> tokens, int end) {
		int depth = 0;
		for (int i = 0; i < end; i++) {
			if ("(".equals(tokens.get(i))) {
				depth++;
			} else if (")".equals(tokens.get(i))) {
				depth--;
			}
		}
		return depth <= 0;
	}

	private static String trim(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		// Strips one pair of matching quotes, e.g. " 'abc' " becomes abc.
		if (s.length() >= 2 && (s.startsWith("'") && s.endsWith("'") || s.startsWith("\"") && s.endsWith("\""))) {
			s = s.substring(1, s.length() - 1);
		}
		return s;
	}

	private static boolean test(Map<String, Object> item, Map<String, Object> data) {
		Object value = item.get("filter_value");
		if (value instanceof String) {
			value = trim((String) value);
		}
		// The value "*" matches regardless of column or operator.
		if ("*".equals(value)) {
			return true;
		}
		String column = trim(D.s(item.get("filter_column")));
		String cp = D.s(item.get("filter_compare"));
		cp = cp == null ? "=" : cp.trim();
		// An exact key wins over a dotted path, so a key "a.b" is read directly before nested a
		// then b is tried.
		Object actual = column == null ? null
				: data.containsKey(column) ? data.get(column) : PropertyEvaluator.getValue(data, column.split("\\."));
		if (actual instanceof Object[] && ((Object[]) actual).length == 1) {
			actual = ((Object[]) actual)[0];
		}
		String u = cp.toUpperCase();
		// A null operator defaults to "=". The operators >, <, >= and <= are false for a null
		// column value, while = and != treat null as an ordinary value.
		switch (u) {
		case "IS_NULL":
		case "IS NULL":
			return isNull(actual);
		case "IS_NOT_NULL":
		case "NOT NULL":
		case "IS NOT NULL":
			return !isNull(actual);
		case "=":
		case "==":
			return compare(actual, value) == 0;
		case "!=":
		case "<>":
			return compare(actual, value) != 0;
		case ">":
			return actual != null && compare(actual, value) > 0;
		case "<":
			return actual != null && compare(actual, value) < 0;
		case ">=":
			return actual != null && compare(actual, value) >= 0;
		case "<=":
			return actual != null && compare(actual, value) <= 0;
		case "IN":
			return in(actual, value);
		case "NOT IN":
		case "NOT_IN":
			return !in(actual, value);
		case "LIKE":
			return like(actual, value);
		case "NOT LIKE":
		case "NOT_LIKE":
			return !like(actual, value);
		case "STARTS_WITH":
			return str(actual).startsWith(str(value));
		case "NOT_STARTS_WITH":
			return !str(actual).startsWith(str(value));
		case "ENDS_WITH":
			return str(actual).endsWith(str(value));
		case "NOT_ENDS_WITH":
			return !str(actual).endsWith(str(value));
		case "CONTAINS":
			return str(actual).contains(str(value));
		case "NOT_CONTAINS":
			return !str(actual).contains(str(value));
		default:
			throw new IllegalArgumentException("不支持的比较符：" + cp);
		}
	}

	private static boolean isNull(Object v) {
		// Only null and the empty string count as null; whitespace does not.
		return v == null || (v instanceof String && ((String) v).isEmpty());
	}

	private static String str(Object v) {
		return v == null ? "" : D.s(v);
	}

	private static boolean like(Object actual, Object value) {
		// Example: the pattern "a%_" becomes a.* followed by one any-char, so it matches "abc" but
		// not "a"; the whole string must match.
		String pattern = str(value);
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '%') {
				regex.append(".*");
			} else if (c == '_') {
				regex.append('.');
			} else {
				regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
			}
		}
		return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.DOTALL).matcher(str(actual)).matches();
	}

	private static boolean in(Object actual, Object value) {
		Collection<?> list;
		// The list can be a collection, an array, a JSON array string, or comma-separated text
		// whose parts are trimmed of spaces and quotes.
		if (value instanceof Collection) {
			list = (Collection<?>) value;
		} else if (value instanceof Object[]) {
			list = java.util.Arrays.asList((Object[]) value);
		} else if (value instanceof String && ((String) value).startsWith("[")) {
			list = JSON.parseArray((String) value);
		} else {
			List<Object> l = new ArrayList<Object>();
			for (String s : str(value).split(",")) {
				l.add(trim(s));
			}
			list = l;
		}
		for (Object v : list) {
			if (compare(actual, v instanceof String ? trim((String) v) : v) == 0) {
				return true;
			}
		}
		return false;
	}

	private static int compare(Object actual, Object value) {
		if (actual == null || value == null) {
			// null orders before any non-null value, and two nulls are equal.
			return actual == value ? 0 : (actual == null ? -1 : 1);
		}
		// Example: 10 and "10.0" both parse, so they compare equal; "1e3" fails the pattern and is
		// compared as a string.
		BigDecimal a = number(actual);
		BigDecimal b = number(value);
		if (a != null && b != null) {
			return a.compareTo(b);
		}
		if (actual instanceof Date || value instanceof Date) {
			try {
				return D.t(actual).compareTo(D.t(value));
			} catch (RuntimeException e) {
				// 不是日期时按字符串比较
			}
		}
		if (actual instanceof Boolean || value instanceof Boolean) {
			// Booleans compare as 0 when D.x of both sides agrees, otherwise 1.
			return D.x(actual) == D.x(value) ? 0 : 1;
		}
		return str(actual).compareTo(str(value));
	}

	private static BigDecimal number(Object v) {
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			// Only plain signed decimals count, so ".5" or "1,000" are not treated as numbers.
			if (s.matches("[-+]?\\d+(\\.\\d+)?")) {
				return new BigDecimal(s);
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
