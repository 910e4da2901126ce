/*
 * Maps a data type name to a default value: an empty string, false, a numeric zero, a fixed epoch
 * date string for datetime, and an empty map or list for the uppercase structured types. Unknown
 * names give null.
 */
package kd.isc.iscb.platform.core.util;

import java.math.BigDecimal;
import java.util.Collections;

public class DataTypeUtil {

	public static Object getDefaultValue(String dataType) {
		switch (dataType) {
		case "string":
			return "";
		case "boolean":
			return Boolean.FALSE;
		case "decimal":
		case "bigdecimal":
			return BigDecimal.ZERO;
		case "integer":
		case "int":
		case "long":
			return 0;
		case "datetime":
			return "1970-01-01 00:00:00";
		case "double":
			return 0D;
		case "STRUCT":
			return Collections.emptyMap();
		case "ENTRIES":
		case "LIST":
		case "ARRAY":
			return Collections.emptyList();
		default:
			return null;
		}
	}
}
