/*
 * Null-tolerant emptiness checks for collections, maps and arrays, plus a conversion of any value
 * to a List. CommonUtil uses toList to turn a single value or JSON array text into the operand
 * list of an IN condition.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.misc.Json;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean isEmpty(Object[] a) {
		return a == null || a.length == 0;
	}

	/**
	 * 转为列表: null 为空列表, 集合与数组转为列表, "[...]" 按 JSON 解析, 其他值 (如 Map) 为单元素列表
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> toList(Object o) {
		if (o == null) {
			return new ArrayList<T>(0);
		}
		// An existing List is returned as is, not copied, so changes to the result reach the
		// caller's list.
		if (o instanceof List) {
			return (List<T>) o;
		}
		if (o instanceof Collection) {
			return new ArrayList<T>((Collection<T>) o);
		}
		if (o instanceof Object[]) {
			return new ArrayList<T>(Arrays.asList((T[]) o));
		}
		// Only text whose trimmed form starts with '[' is parsed as JSON, so "a,b" is not split
		// but becomes a one-element list.
		if (o instanceof String && ((String) o).trim().startsWith("[")) {
			return (List<T>) Json.toObject((String) o);
		}
		return new ArrayList<T>(Collections.singletonList((T) o));
	}
}
