/*
 * Keeps one shared instance of each built-in DataType and a case-insensitive table from type names
 * to those instances. The static block fills the table once through alias. get looks names up
 * after trimming and lowering them, and listType wraps an element type in a new ListType.
 */
package kd.isc.iscb.util.dt;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.dt.i.BooleanType;
import kd.isc.iscb.util.dt.i.DateTimeType;
import kd.isc.iscb.util.dt.i.DateType;
import kd.isc.iscb.util.dt.i.DecimalType;
import kd.isc.iscb.util.dt.i.IntegerType;
import kd.isc.iscb.util.dt.i.LongType;
import kd.isc.iscb.util.dt.i.StringType;
import kd.isc.iscb.util.dt.i.TimeType;
import kd.isc.iscb.util.dt.i.UnknownType;

/**
 * The built-in data types.
 */
public final class DataTypes {

	public static final DataType STRING = new StringType();
	public static final DataType INTEGER = new IntegerType();
	public static final DataType LONG = new LongType();
	public static final DataType DECIMAL = new DecimalType();
	public static final DataType BOOLEAN = new BooleanType();
	public static final DataType DATE = new DateType();
	public static final DataType DATETIME = new DateTimeType();
	public static final DataType TIME = new TimeType();
	public static final DataType UNKNOWN = new UnknownType();

	/**
	 * Static fields initialise in text order, so this map must stay above the static block, and
	 * the constants above it, for alias to find both set.
	 */
	private static final Map<String, DataType> NAMES = new HashMap<String, DataType>();

	static {
		alias(STRING, "string", "string2", "text", "varchar", "char", "str");
		alias(INTEGER, "integer", "int", "short", "smallint");
		alias(LONG, "long", "bigint");
		alias(DECIMAL, "decimal", "double", "float", "number", "numeric", "bigdecimal");
		alias(BOOLEAN, "boolean", "bool", "bit");
		alias(DATE, "date");
		alias(DATETIME, "datetime", "timestamp", "date_time");
		alias(TIME, "time");
		alias(UNKNOWN, "unknown", "any", "variant", "object");
	}

	private DataTypes() {
	}

	private static void alias(DataType type, String... names) {
		for (String n : names) {
			// A name repeated in a later alias call would replace the earlier mapping.
			NAMES.put(n, type);
		}
	}

	/** The type of a name (any case); UNKNOWN for a name that is empty or not known. */
	public static DataType get(String name) {
		if (name == null) {
			return UNKNOWN;
		}
		// Trimmed and lowered with the English locale, so " INT " finds INTEGER; an empty name
		// matches nothing and gives UNKNOWN.
		DataType t = NAMES.get(name.trim().toLowerCase(Locale.ENGLISH));
		return t == null ? UNKNOWN : t;
	}

	public static DataType listType(DataType element) {
		return new ListType(element);
	}
}
