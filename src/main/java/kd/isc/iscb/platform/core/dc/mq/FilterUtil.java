/*
 * Parses a textual filter such as "a = 1 and b > 2" into a Filter made of clause maps, and tests a
 * row of field values against it. parseFilter finds the earliest and/or connector, turns the text
 * before it into a clause, and repeats on the rest. Each clause is split at its earliest
 * comparison operator into three parts: left brackets and column, operator, and value with right
 * brackets. Every column must be a key of the data map, so the same map both checks the filter and
 * is matched by it.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.isc.iscb.platform.core.dc.e.Filter;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.misc.StringUtil;

public class FilterUtil {
	
	/**
	 * When parseFilter returns null (empty filter text or empty data), the row counts as a match,
	 * so a missing filter accepts everything.
	 */
	public static boolean matches(String jsonFilter, Map<String, Object> data) {
		Filter filter = parseFilter(jsonFilter, data);
		return filter == null ? true : filter.matches(data);
	}

	public static Filter parseFilter(String jsonFilter, Map<String, Object> data) {
		if (StringUtil.isEmpty(jsonFilter) || CollectionUtils.isEmpty(data)) {
			return null;
		}
		List<Map<String, Object>> expressions = new ArrayList<>(10);
		while (true) {
			String link = findLink(jsonFilter);
			// Example: for "a = 1 and b > 2", findLink gives "and" at index 6, so the clause text
			// is "a = 1 ".
			int idx = link == null ? jsonFilter.length() : indexOfWord(jsonFilter, link);
			// The connector is stored on the clause that comes before it, so the last clause never
			// carries filter_link.
			addFilter(expressions, data, jsonFilter.substring(0, idx), link);
			if (link == null) {
				break;
			}
			// Skipping idx + 1 + link length removes the connector and the single whitespace
			// character that indexOfWord requires after it. In the example the remainder is "b >
			// 2".
			jsonFilter = jsonFilter.substring(idx + 1 + link.length());
		}
		return new Filter(expressions);
	}

	/**
	 * Returns whichever of and/AND/or/OR occurs earliest as a whole word, or null when none does.
	 * Mixed case such as "And" is not recognised.
	 */
	private static String findLink(String jsonFilter) {
		Map<String, Integer> map = new TreeMap<>();

		map.put("and", indexOfWord(jsonFilter, "and"));
		map.put("AND", indexOfWord(jsonFilter, "AND"));
		map.put("or", indexOfWord(jsonFilter, "or"));
		map.put("OR", indexOfWord(jsonFilter, "OR"));
		return findMinKey(map);

	}

	/**
	 * A hit counts only if it is preceded by whitespace, ')' or a quote and followed by
	 * whitespace. In "brand = 1", "and" at index 2 follows 'r' and is rejected. The 'x' default
	 * makes a word at index 0 never match, and a word at the very end fails the after-check.
	 */
	private static int indexOfWord(String str, String word) {
		int idx = str.indexOf(word);
		while (idx >= 0) {
			int end = idx + word.length();
			char b = idx > 0 ? str.charAt(idx - 1) : 'x';
			boolean before = Character.isWhitespace(b) || b == ')' || b == '\'' || b == '"';
			boolean after = end < str.length() && Character.isWhitespace(str.charAt(end));
			if (before && after) {
				return idx;
			}
			idx = str.indexOf(word, idx + 1);
		}
		return -1;
	}

	private static void addFilter(List<Map<String, Object>> expressions, Map<String, Object> data, String str, String link) {
		Map<String, Object> filter = new HashMap<String, Object>();
		String compare_type = findCompareType(str);
		// indexOf returns the first occurrence of the chosen operator, which is the position
		// findCompareType ranked it by.
		int idx = str.indexOf(compare_type);
		setLeft(filter, str.substring(0, idx), data);
		filter.put("filter_compare", compare_type);
		setRight(filter, str.substring(idx + compare_type.length()));
		if (link != null) {
			filter.put("filter_link", link.toUpperCase());
		}
		expressions.add(filter);
	}

	/**
	 * Scans backwards for the last '('. The text up to and including it becomes
	 * filter_left_bracket, and the trimmed rest becomes the column. For "((a ", s1 is "((" and s2
	 * is "a". A '(' with nothing after it throws. The column is checked against the data keys in
	 * trimmed form.
	 */
	private static void setLeft(Map<String, Object> filter, String left, Map<String, Object> data) {
		// 提取左括号
		int idx = left.length() - 1;
		char[] arr = left.toCharArray();
		String s1 = "";
		String s2 = left;
		while (idx >= 0) {
			if (arr[idx] == '(') {
				s1 = left.substring(0, idx + 1).trim();
				if (idx < left.length() - 1) {
					s2 = left.substring(idx + 1).trim();
					break;
				} else {
					throw new IllegalArgumentException("表达式" + left + "不合法!");
				}
			} else {
				idx--;
			}
		}
		if (data.containsKey(s2.trim())) {
			filter.put("filter_left_bracket", s1);
			filter.put("filter_column", s2);
		} else {
			throw new IllegalArgumentException("字段" + s2 + "不存在!");
		}
	}

	/**
	 * Splits at the first ')': the trimmed text before it is the value and the rest is
	 * filter_right_bracket. For " 2 ))" the value is "2" and the right bracket is "))". A ')'
	 * right at the start leaves an empty value and throws. Without any ')' the value is kept as
	 * given and the right bracket is "".
	 */
	private static void setRight(Map<String, Object> filter, String right) {
		char[] arr = right.toCharArray();
		String s1 = right;
		String s2 = "";
		for (int i = 0; i < right.length(); i++) {
			if (arr[i] == ')') {
				s1 = right.substring(0, i).trim();
				s2 = right.substring(i).trim();
				if (s1.length() == 0) {
					throw new IllegalArgumentException("表达式" + right + "不合法!");
				}
				break;
			}
		}
		filter.put("filter_value", s1);
		filter.put("filter_right_bracket", s2);
	}

	/**
	 * The earliest operator wins, and on a tie the longer one wins. In "a >= 1", ">" and ">=" both
	 * sit at 2, so ">=" is chosen. In "a != 1", "!=" at 2 beats "=" at 3. Absent operators report
	 * -1 and are ignored.
	 */
	private static String findCompareType(String str) {
		Map<String, Integer> map = new TreeMap<>();
		map.put("=", str.indexOf('='));
		map.put("!=", str.indexOf("!="));
		map.put("<>", str.indexOf("<>"));
		map.put(">", str.indexOf('>'));
		map.put("<", str.indexOf('<'));
		map.put(">=", str.indexOf(">="));
		map.put("<=", str.indexOf("<="));
		map.put("is null", str.indexOf("is null"));
		map.put("not null", str.indexOf("not null"));
		map.put("like", str.indexOf("like"));
		map.put("STARTS_WITH", str.indexOf("STARTS_WITH"));
		map.put("ENDS_WITH", str.indexOf("ENDS_WITH"));
		map.put("CONTAINS", str.indexOf("CONTAINS"));
		String key = findMinKey(map);
		if (key == null) {
			throw new IllegalArgumentException("未找到比较符号.");
		} else {
			return key;
		}
	}

	/**
	 * Ignores negative indexes, keeps the smallest index, and on equal indexes prefers the longer
	 * key. TreeMap order makes the result deterministic. Returns null when every value is -1.
	 */
	private static String findMinKey(Map<String, Integer> map) {
		int min = Integer.MAX_VALUE;
		String res = null;
		for (Map.Entry<String, Integer> item : map.entrySet()) {
			Integer value = item.getValue();
			if (value >= 0 && (value < min || (value == min && res != null && item.getKey().length() > res.length()))) {
				min = value;
				res = item.getKey();
			}
		}
		return res;
	}
}
