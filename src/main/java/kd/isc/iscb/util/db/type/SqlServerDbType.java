/*
 * Maps JDBC types to SQL Server column types, quotes names with double quotes and uses TOP 1
 * instead of LIMIT for the emptiness test.
 */
package kd.isc.iscb.util.db.type;

import java.sql.Types;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;

/** SQL Server dialect. */
public class SqlServerDbType extends AbstractDbType {

	@Override
	public char getQuotChar() {
		return '"';
	}

	@Override
	public String emtpyTableTestSQL(Table table) {
		return "SELECT TOP 1 1 FROM " + table.getQuotedName();
	}

	@Override
	public String getDataType(Column c) {
		switch (c.getSqlType()) {
		case Types.CHAR:
			// CHAR is capped at 8000 and NCHAR at 4000; an unknown size gives 1.
			return "CHAR(" + Math.min(size(c, 1), 8000) + ")";
		case Types.NCHAR:
			return "NCHAR(" + Math.min(size(c, 1), 4000) + ")";
		case Types.VARCHAR:
			// Above 8000 for VARCHAR or 4000 for NVARCHAR the (MAX) form is used; an unknown size
			// gives 255.
			return size(c, 255) > 8000 ? "VARCHAR(MAX)" : "VARCHAR(" + size(c, 255) + ")";
		case Types.NVARCHAR:
			return size(c, 255) > 4000 ? "NVARCHAR(MAX)" : "NVARCHAR(" + size(c, 255) + ")";
		case Types.LONGVARCHAR:
		case Types.CLOB:
			return "VARCHAR(MAX)";
		case Types.LONGNVARCHAR:
		case Types.NCLOB:
			return "NVARCHAR(MAX)";
		case Types.BIT:
		case Types.BOOLEAN:
			return "BIT";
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
			return decimal("DECIMAL", c, 38);
		case Types.REAL:
			return "REAL";
		case Types.FLOAT:
		case Types.DOUBLE:
			// FLOAT and DOUBLE both map to FLOAT, while REAL keeps a type of its own.
			return "FLOAT";
		case Types.DATE:
			return "DATE";
		case Types.TIME:
			return "TIME";
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			// Timestamps with and without a zone both become DATETIME2.
			return "DATETIME2";
		default:
			// Unlisted types are stored as VARBINARY(MAX).
			return "VARBINARY(MAX)";
		}
	}
}
