/*
 * Checks whether text parses as a named data type by trying the parse and counting any
 * RuntimeException as a mismatch.
 */
package kd.isc.iscb.platform.core.util;

import java.math.BigDecimal;

import kd.isc.iscb.util.dt.D;

/**
 * 判断文本能否按数据类型解析.
 */
public final class DataTypeEqualsUtil {

	private DataTypeEqualsUtil() {
	}

	public static boolean isMatchType(String value, String dataType) {
		if (value == null) {
			return false;
		}
		String v = value.trim();
		try {
			// A null type counts as string, and unknown types accept any non-null text; e.g.
			// "12.5" matches "decimal" but not "integer".
			switch (dataType == null ? "string" : dataType.toLowerCase()) {
			case "integer":
			case "int":
				Integer.parseInt(v);
				return true;
			case "long":
				Long.parseLong(v);
				return true;
			case "decimal":
			case "bigdecimal":
			case "double":
				new BigDecimal(v);
				return true;
			case "datetime":
			case "date":
				// For dates, a null result from D.t counts as a mismatch.
				return D.t(v) != null;
			case "boolean":
				return "true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v) || "1".equals(v) || "0".equals(v);
			default:
				return true;
			}
		} catch (RuntimeException e) {
			return false;
		}
	}
}
