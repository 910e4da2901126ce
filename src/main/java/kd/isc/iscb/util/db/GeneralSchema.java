/*
 * Gives a Schema over columns that do not come from a table. One constructor reads a JDBC result
 * set's metadata into Column objects; the other takes ready columns, a primary key name and the
 * FROM text of a view. Lookup by name scans the list, and lookup by position indexes it directly.
 * A schema read from a result set returns null for its name, quoted name and primary key.
 */
package kd.isc.iscb.util.db;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;

/** A schema that is not a table: the columns of a result set, or of a view given by its SQL. */
public class GeneralSchema implements Schema {

	private final List<Column> fields;
	private final String primaryKey;
	private final String quotedName;

	public GeneralSchema(ResultSetMetaData meta) {
		fields = new ArrayList<Column>();
		primaryKey = null;
		quotedName = null;
		try {
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				Map<String, Object> m = new HashMap<String, Object>();
				// Uses the label, so a column aliased in the SELECT gets its alias; the keys match
				// those of DatabaseMetaData.getColumns.
				m.put("COLUMN_NAME", meta.getColumnLabel(i));
				m.put("DATA_TYPE", meta.getColumnType(i));
				m.put("TYPE_NAME", meta.getColumnTypeName(i));
				m.put("COLUMN_SIZE", meta.getPrecision(i));
				m.put("DECIMAL_DIGITS", meta.getScale(i));
				m.put("IS_NULLABLE", meta.isNullable(i) != ResultSetMetaData.columnNoNulls);
				// JDBC positions start at 1 and Column positions at 0, so JDBC column 1 gets index
				// 0.
				fields.add(new Column(m, i - 1, ' '));
			}
		} catch (SQLException e) {
			throw new IscBizException("读取结果集的元数据失败：" + e.getMessage(), e);
		}
	}

	/** @param quotedName the text put after FROM, e.g. " (select ...) ISC_VIEW " */
	public GeneralSchema(List<Column> fields, String primaryKey, String quotedName) {
		this.fields = fields;
		this.primaryKey = primaryKey;
		this.quotedName = quotedName;
	}

	@Override
	public Column getField(String name) {
		// The argument is lowered with the English locale before each comparison, so "ID" and "id"
		// look up the same column.
		for (Column c : fields)
			if (c.getName().equals(name.toLowerCase(Locale.ENGLISH)))
				return c;
		throw new IscBizException("字段（" + name + "）不存在。");
	}

	@Override
	public Column getField(int index) {
		return fields.get(index);
	}

	@Override
	public int getFieldCount() {
		return fields.size();
	}

	@Override
	public String getName() {
		return quotedName;
	}

	@Override
	public String getQuotedName() {
		return quotedName;
	}

	@Override
	public String getPrimaryKeyName() {
		return primaryKey;
	}
}
