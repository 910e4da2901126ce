/*
 * Maps JDBC types to MySQL column types, quotes names with backquotes and keeps the inherited
 * LIMIT 1 test.
 */
package kd.isc.iscb.util.db.type;

import java.sql.Types;

import kd.isc.iscb.util.db.Column;

/** MySQL / MariaDB dialect. */
public class MySqlDbType extends AbstractDbType {

	@Override
	public char getQuotChar() {
		return '`';
	}

	@Override
	public String getDataType(Column c) {
		switch (c.getSqlType()) {
		case Types.CHAR:
		case Types.NCHAR:
			// A size of 0 or less gives CHAR(1), and sizes above 255 are cut to 255.
			return "CHAR(" + Math.min(size(c, 1), 255) + ")";
		case Types.VARCHAR:
		case Types.NVARCHAR:
			// An unknown size gives VARCHAR(255), and above 16000 the column becomes LONGTEXT.
			return size(c, 255) > 16000 ? "LONGTEXT" : "VARCHAR(" + size(c, 255) + ")";
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return "LONGTEXT";
		case Types.BIT:
		case Types.BOOLEAN:
			return "TINYINT(1)";
		case Types.TINYINT:
			return "TINYINT";
		case Types.SMALLINT:
			return "SMALLINT";
		case Types.INTEGER:
			return "INT";
		case Types.BIGINT:
			return "BIGINT";
		case Types.DECIMAL:
		case Types.NUMERIC:
			return decimal("DECIMAL", c, 65);
		case Types.REAL:
		case Types.FLOAT:
			return "FLOAT";
		case Types.DOUBLE:
			return "DOUBLE";
		case Types.DATE:
			return "DATE";
		case Types.TIME:
			return "TIME";
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return "DATETIME";
		default:
			// Types not listed, such as binary ones, are stored as LONGBLOB.
			return "LONGBLOB";
		}
	}
}
