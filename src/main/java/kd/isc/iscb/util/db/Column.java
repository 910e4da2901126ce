package kd.isc.iscb.util.db;

import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;

/**
 * A column of a {@link Schema}, described by a map with the keys of {@link java.sql.DatabaseMetaData#getColumns}
 * (COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, DECIMAL_DIGITS, IS_NULLABLE, REMARKS).
 */
public class Column {

	private final String realName;
	private final String name;
	private final int sqlType;
	private final String typeName;
	private final int size;
	private final int scale;
	private final boolean nullable;
	private final String remark;
	private final String binding;
	private final DataType dataType;
	boolean primaryKey;

	public Column(Map<String, Object> data, int index, char quote) {
		realName = D.s(data.get("COLUMN_NAME"));
		name = realName.toLowerCase(Locale.ENGLISH);
		sqlType = D.i(data.get("DATA_TYPE"));
		typeName = D.s(data.get("TYPE_NAME"));
		size = D.i(data.get("COLUMN_SIZE"));
		scale = D.i(data.get("DECIMAL_DIGITS"));
		Object n = data.get("IS_NULLABLE");
		nullable = n instanceof Boolean ? (Boolean) n : n == null ? D.i(data.get("NULLABLE")) != 0 : !"NO".equalsIgnoreCase(D.s(n));
		remark = D.s(data.get("REMARKS"));
		binding = quote == ' ' || quote == 0 ? realName : quote + realName + quote;
		dataType = DataTypeUtil.getDataType(sqlType);
	}

	/** lower-case column name, the key of the column in data maps */
	public String getName() {
		return name;
	}

	/** the column name as the database spells it */
	public String getRealName() {
		return realName;
	}

	/** the column name as written in SQL (quoted when the table uses a quote character) */
	public String getBinding() {
		return binding;
	}

	public int getSqlType() {
		return sqlType;
	}

	public String getTypeName() {
		return typeName;
	}

	public int getSize() {
		return size;
	}

	public int getScale() {
		return scale;
	}

	public DataType getDataType() {
		return dataType;
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public String getRemark() {
		return remark;
	}

	/** converts an outer value to the column's internal value */
	public Object narrow(Object value) {
		return dataType.narrow(value);
	}

	/** converts an outer value to the value bound to a SQL parameter of this column */
	public Object toSqlParam(Object value) {
		return dataType.forSave(dataType.narrow(value));
	}

	@Override
	public String toString() {
		return realName;
	}
}
