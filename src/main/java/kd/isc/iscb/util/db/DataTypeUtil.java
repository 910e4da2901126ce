/*
 * Maps type names and java.sql.Types codes to DataTypes constants in two steps. getSqlType looks
 * up a normalized name in NAMES, which the static block fills once. getDataType(int) then groups
 * codes into product types, and getDataType(String) chains the two. Names missing from the table
 * give Types.OTHER, and therefore DataTypes.UNKNOWN.
 */
package kd.isc.iscb.util.db;

import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;

/** Maps java.sql.Types codes and SQL / product type names to the product's data types. */
public class DataTypeUtil {

	public static final DataType ANSI_STRING_TYPE = DataTypes.STRING;
	public static final DataType UNKNOWN_TYPE = DataTypes.UNKNOWN;

	private static final Map<String, Integer> NAMES = new HashMap<String, Integer>();

	static {
		name(Types.VARCHAR, "varchar", "varchar2", "string", "text", "ntext", "tinytext", "mediumtext", "longtext");
		name(Types.NVARCHAR, "nvarchar", "nvarchar2");
		name(Types.CHAR, "char", "character", "bpchar");
		name(Types.NCHAR, "nchar");
		name(Types.CLOB, "clob", "nclob");
		name(Types.INTEGER, "int", "integer", "int4", "mediumint");
		name(Types.SMALLINT, "smallint", "int2", "tinyint");
		name(Types.BIGINT, "bigint", "int8", "long");
		// Floating-point names such as float, double and real map to DECIMAL here, so they become
		// DataTypes.DECIMAL.
		name(Types.DECIMAL, "decimal", "numeric", "number", "money", "float", "double", "real", "float4", "float8");
		name(Types.BOOLEAN, "boolean", "bool", "bit");
		name(Types.DATE, "date");
		name(Types.TIME, "time");
		name(Types.TIMESTAMP, "timestamp", "datetime", "datetime2", "smalldatetime", "timestamptz");
		// These names map to Types.BLOB, which getDataType(int) has no case for, so their data
		// type is DataTypes.UNKNOWN.
		name(Types.BLOB, "blob", "bytea", "image", "varbinary", "binary", "longblob");
	}

	private static void name(int type, String... names) {
		for (String n : names)
			NAMES.put(n, type);
	}

	/** java.sql.Types code of a type name such as "varchar", "bigint", "datetime", "string", "decimal(10,2)" */
	public static int getSqlType(String typeName) {
		// Trims, lower-cases and cuts any size suffix at the first parenthesis, so " DECIMAL(10,2)
		// " becomes "decimal" and gives Types.DECIMAL. A name that starts with "(" is kept whole
		// because i must be above 0.
		String n = typeName.trim().toLowerCase(Locale.ENGLISH);
		int i = n.indexOf('(');
		if (i > 0)
			n = n.substring(0, i).trim();
		Integer t = NAMES.get(n);
		return t == null ? Types.OTHER : t;
	}

	public static DataType getDataType(String typeName) {
		return getDataType(getSqlType(typeName));
	}

	public static DataType getDataType(int sqlType) {
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return DataTypes.STRING;
		case Types.BIT:
		case Types.BOOLEAN:
			return DataTypes.BOOLEAN;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return DataTypes.INTEGER;
		case Types.BIGINT:
			return DataTypes.LONG;
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return DataTypes.DECIMAL;
		case Types.DATE:
			return DataTypes.DATE;
		case Types.TIME:
			return DataTypes.TIME;
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return DataTypes.DATETIME;
		default:
			return DataTypes.UNKNOWN;
		}
	}
}
