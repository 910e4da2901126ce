/*
 * Holds what the dialects share: names quoted with the dialect's quote char, a LIMIT 1 emptiness
 * test, and helpers that size column types.
 */
package kd.isc.iscb.util.db.type;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;

/** Quoting and the top-1 test shared by the dialects. */
abstract class AbstractDbType implements DbType {

	@Override
	public String qualifyTableName(String tableName) {
		StringBuilder sb = new StringBuilder();
		// Each dot-separated part is quoted on its own, so with a backquote a.b becomes `a`.`b`.
		for (String part : tableName.split("\\.")) {
			if (sb.length() > 0)
				sb.append('.');
			sb.append(qualifyColumnName(part));
		}
		return sb.toString();
	}

	@Override
	public String qualifyColumnName(String columnName) {
		return getQuotChar() + columnName + getQuotChar();
	}

	@Override
	public String emtpyTableTestSQL(Table table) {
		return "SELECT 1 FROM " + table.getQuotedName() + " LIMIT 1";
	}

	static int size(Column c, int dflt) {
		return c.getSize() > 0 ? c.getSize() : dflt;
	}

	static String decimal(String name, Column c, int maxPrecision) {
		int p = c.getSize();
		// An unknown or oversized precision becomes the maximum, with the scale capped at half of
		// it: size 0, scale 4 and max 38 give (38,4).
		if (p <= 0 || p > maxPrecision)
			return name + "(" + maxPrecision + "," + Math.max(Math.min(c.getScale(), maxPrecision / 2), 0) + ")";
		return name + "(" + p + "," + Math.max(Math.min(c.getScale(), p), 0) + ")";
	}
}
