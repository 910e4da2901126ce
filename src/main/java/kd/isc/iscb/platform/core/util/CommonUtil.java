/*
 * Helpers for platform operations and SQL filters: a failed OperationResult becomes an exception,
 * Java type names map to integration data types, and a filter item becomes a SQL comparison with
 * bound parameters. filterCompareHandle passes the same compare text to parseCompareType and
 * parseCompareValue, so the operator and the adjusted value stay consistent. It then appends
 * placeholders built by join and adds values and JDBC types to two parallel lists.
 */
package kd.isc.iscb.platform.core.util;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public final class CommonUtil {

	private CommonUtil() {
	}

	/**
	 * 操作失败时抛出带全部错误信息的异常
	 */
	public static void check(OperationResult r) {
		if (r.isSuccess()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		// Each error or validation entry becomes "title message", with entries joined by CRLF;
		// when there are none, the result's own message is thrown instead.
		for (IOperateInfo op : r.getAllErrorOrValidateInfo()) {
			if (sb.length() > 0) {
				sb.append("\r\n");
			}
			sb.append(op.getTitle()).append(' ').append(op.getMessage());
		}
		throw new IscBizException(sb.length() == 0 ? r.getMessage() : sb.toString());
	}

	public static boolean isEmpty(Object o) {
		// Whitespace-only strings count as empty; any non-string value is empty only when null.
		return o == null || o instanceof String && ((String) o).trim().isEmpty();
	}

	/**
	 * 实体属性的 Java 类型转为集成平台的数据类型
	 */
	public static String formatDataType(String javaSimpleName) {
		switch (javaSimpleName) {
		case "String":
			return "string";
		case "Integer":
		case "int":
		case "Short":
		case "short":
			return "integer";
		case "Long":
		case "long":
			return "long";
		case "BigDecimal":
		case "Double":
		case "double":
		case "Float":
		case "float":
			return "decimal";
		case "Date":
		case "Timestamp":
			return "datetime";
		case "Boolean":
		case "boolean":
			return "boolean";
		case "DynamicObject":
			return "REF";
		case "DynamicObjectCollection":
			return "ENTRIES";
		default:
			// Unlisted names are only lowercased, e.g. "Character" gives "character".
			return javaSimpleName.toLowerCase();
		}
	}

	/**
	 * 集成平台的比较符转为 SQL 比较符
	 */
	public static String parseCompareType(String compare) {
		// A null comparator defaults to equality, while unknown text throws
		// IllegalArgumentException.
		if (compare == null) {
			return "=";
		}
		String c = compare.trim();
		// Matching is case-insensitive on the trimmed text, but the plain symbol cases return the
		// trimmed original, so " >= " yields ">=".
		switch (c.toUpperCase()) {
		case "==":
			return "=";
		case "!=":
			return "<>";
		case "LIKE":
		case "CONTAINS":
		case "STARTS_WITH":
		case "ENDS_WITH":
			return "like";
		case "NOT LIKE":
		case "NOT_LIKE":
		case "NOT_CONTAINS":
		case "NOT_STARTS_WITH":
		case "NOT_ENDS_WITH":
			return "not like";
		case "IS_NULL":
		case "IS NULL":
			return "is null";
		case "IS_NOT_NULL":
		case "IS NOT NULL":
		case "NOT NULL":
			return "is not null";
		case "IN":
			return "in";
		case "NOT IN":
		case "NOT_IN":
			return "not in";
		case "=":
		case "<>":
		case ">":
		case "<":
		case ">=":
		case "<=":
			return c;
		default:
			throw new IllegalArgumentException("不支持的比较符：" + compare);
		}
	}

	/**
	 * 按比较符调整比较值: like 加通配符, is null 无值, in 转为集合
	 */
	public static Object parseCompareValue(String compare, Object value) {
		// Uses the same normalisation as parseCompareType; e.g. "contains" wraps the value text as
		// "%" + text + "%" while the operator becomes "like".
		String c = compare == null ? "=" : compare.trim().toUpperCase();
		switch (c) {
		case "CONTAINS":
		case "NOT_CONTAINS":
			return "%" + D.s(value) + "%";
		case "STARTS_WITH":
		case "NOT_STARTS_WITH":
			return D.s(value) + "%";
		case "ENDS_WITH":
		case "NOT_ENDS_WITH":
			return "%" + D.s(value);
		case "IS_NULL":
		case "IS NULL":
		case "IS_NOT_NULL":
		case "IS NOT NULL":
		case "NOT NULL":
			return null;
		case "IN":
		case "NOT IN":
		case "NOT_IN":
			// A non-collection value goes through CollectionUtils.toList, so a scalar 5 becomes
			// [5] and text starting with '[' is parsed as a JSON array.
			return value instanceof Collection ? value : CollectionUtils.toList(value);
		default:
			return value;
		}
	}

	/**
	 * 生成 n 项用 sep 连接的 item, 如 "?, ?, ?"
	 */
	public static String join(int n, String item, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(item);
		}
		return sb.toString();
	}

	/**
	 * 在已追加的字段后追加比较符和参数
	 */
	public static void filterCompareHandle(StringBuilder sql, List<Object> values, Map<?, ?> filterItem, Column field,
			Object value, List<Integer> types) {
		String compare = D.s(filterItem.get("filter_compare"));
		String op = parseCompareType(compare);
		Object v = parseCompareValue(compare, value);
		sql.append(' ').append(op);
		// Both "is null" and "is not null" end in "null" and bind no parameter.
		if (op.endsWith("null")) {
			return;
		}
		// "like" and "not like" bind the already wildcarded value as VARCHAR, without the column's
		// conversion.
		if (op.endsWith("like")) {
			sql.append(" ?");
			values.add(v);
			types.add(Types.VARCHAR);
		} else if (v instanceof Collection) {
			List<Object> list = new ArrayList<Object>((Collection<?>) v);
			sql.append(" (").append(join(list.size(), "?", ",")).append(')');
			for (Object o : list) {
				values.add(field.toSqlParam(o));
				types.add(field.getSqlType());
			}
		} else {
			sql.append(" ?");
			values.add(field.toSqlParam(v));
			types.add(field.getSqlType());
		}
	}
}
