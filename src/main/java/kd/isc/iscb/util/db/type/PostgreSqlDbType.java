/*
 * Maps JDBC types to PostgreSQL column types, quotes names with double quotes and keeps the
 * inherited LIMIT 1 test.
 */
package kd.isc.iscb.util.db.type;

import java.sql.Types;

import kd.isc.iscb.util.db.Column;

/** PostgreSQL dialect. */
public class PostgreSqlDbType extends AbstractDbType {

	@Override
	public char getQuotChar() {
		return '"';
	}

	@Override
	public String getDataType(Column c) {
		switch (c.getSqlType()) {
		case Types.CHAR:
		case Types.NCHAR:
			// CHAR has no upper cap here; only an unknown size is replaced by 1.
			return "CHAR(" + size(c, 1) + ")";
		case Types.VARCHAR:
		case Types.NVARCHAR:
			// Reads the raw size rather than size(), so an unknown size gives TEXT instead of
			// VARCHAR(255), as does a size above 10485760.
			return c.getSize() <= 0 || c.getSize() > 10485760 ? "TEXT" : "VARCHAR(" + c.getSize() + ")";
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return "TEXT";
		case Types.BIT:
		case Types.BOOLEAN:
			return "BOOLEAN";
		case Types.TINYINT:
		case Types.SMALLINT:
			return "SMALLINT";
		case Types.INTEGER:
			return "INTEGER";
		case Types.BIGINT:
			return "BIGINT";
		case Types.DECIMAL:
		case Types.NUMERIC:
			// With an unknown precision this gives NUMERIC(1000,s), with the scale s capped at
			// 500.
			return decimal("NUMERIC", c, 1000);
		case Types.REAL:
		case Types.FLOAT:
			return "REAL";
		case Types.DOUBLE:
			return "DOUBLE PRECISION";
		case Types.DATE:
			return "DATE";
		case Types.TIME:
			return "TIME";
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return "TIMESTAMP";
		default:
			return "BYTEA";
		}
	}
}
