/*
 * Maps JDBC types to Oracle column types, quotes names with double quotes and replaces the LIMIT
 * test with a ROWNUM filter.
 */
package kd.isc.iscb.util.db.type;

import java.sql.Types;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;

/** Oracle dialect. */
public class OracleDbType extends AbstractDbType {

	@Override
	public char getQuotChar() {
		return '"';
	}

	@Override
	public String emtpyTableTestSQL(Table table) {
		return "SELECT 1 FROM " + table.getQuotedName() + " WHERE ROWNUM <= 1";
	}

	@Override
	public String getDataType(Column c) {
		switch (c.getSqlType()) {
		case Types.CHAR:
			// CHAR is capped at 2000 and NCHAR at 1000; an unknown size gives length 1.
			return "CHAR(" + Math.min(size(c, 1), 2000) + ")";
		case Types.NCHAR:
			return "NCHAR(" + Math.min(size(c, 1), 1000) + ")";
		case Types.VARCHAR:
			// Above 4000 for VARCHAR or 2000 for NVARCHAR the column becomes CLOB or NCLOB; an
			// unknown size gives 255.
			return size(c, 255) > 4000 ? "CLOB" : "VARCHAR2(" + size(c, 255) + ")";
		case Types.NVARCHAR:
			return size(c, 255) > 2000 ? "NCLOB" : "NVARCHAR2(" + size(c, 255) + ")";
		case Types.LONGVARCHAR:
		case Types.CLOB:
			return "CLOB";
		case Types.LONGNVARCHAR:
		case Types.NCLOB:
			return "NCLOB";
		case Types.BIT:
		case Types.BOOLEAN:
			return "NUMBER(1)";
		case Types.TINYINT:
		case Types.SMALLINT:
			return "NUMBER(5)";
		case Types.INTEGER:
			return "NUMBER(10)";
		case Types.BIGINT:
			return "NUMBER(19)";
		case Types.DECIMAL:
		case Types.NUMERIC:
			return decimal("NUMBER", c, 38);
		case Types.REAL:
		case Types.FLOAT:
			return "BINARY_FLOAT";
		case Types.DOUBLE:
			return "BINARY_DOUBLE";
		case Types.DATE:
			return "DATE";
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			// TIME has no mapping of its own and becomes TIMESTAMP, like the timestamp types.
			return "TIMESTAMP";
		default:
			// Unlisted types are stored as BLOB.
			return "BLOB";
		}
	}
}
