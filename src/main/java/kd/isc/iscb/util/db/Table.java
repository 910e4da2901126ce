package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.connector.server.e.GetTable;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Metadata of a table: its columns, primary key and remark. A name may end with "@route" (the database the table
 * lives in); the route is kept in {@link #getQuotedName()}.
 */
public class Table implements Schema {

	private String name;
	private final char quote;
	private final List<Column> fields = new ArrayList<Column>();
	private final Map<String, Column> index = new HashMap<String, Column>();
	private final List<Column> pks = new ArrayList<Column>();
	private String remark;

	/** reads the table's metadata through JDBC; the name is matched as given, in lower and in upper case */
	public Table(Connection cn, String name, char quote) {
		this.quote = quote;
		ResultSet rs = null;
		try {
			DatabaseMetaData meta = cn.getMetaData();
			String catalog = cn.getCatalog();
			String schema = getSchema(meta);
			List<Map<String, Object>> list = GetTable.getTableFields(meta, name, catalog, schema);
			if (list.isEmpty())
				throw new IscBizException("数据表（" + name + "）不存在或没有字段。");
			this.name = D.s(list.get(0).get("TABLE_NAME"));
			init(list, GetTable.getPrimaryKeyFields(meta, this.name, catalog, schema));
			rs = meta.getTables(catalog, schema, this.name, null);
			if (rs.next())
				remark = rs.getString("REMARKS");
		} catch (SQLException e) {
			throw new IscBizException("读取数据表（" + name + "）的元数据失败：" + e.getMessage(), e);
		} finally {
			DbUtil.close(rs);
		}
	}

	/** builds a table from column maps (keys of {@link DatabaseMetaData#getColumns}) and primary key names */
	public Table(String name, char quote, List<Map<String, Object>> fields, List<String> primaryKeys) {
		this.name = name;
		this.quote = quote;
		init(fields, primaryKeys);
	}

	private void init(List<Map<String, Object>> list, List<String> primaryKeys) {
		for (Map<String, Object> m : list) {
			Column c = new Column(m, fields.size(), quote);
			fields.add(c);
			index.put(c.getName(), c);
		}
		for (String pk : primaryKeys) {
			Column c = findField(pk);
			if (c != null) {
				c.primaryKey = true;
				pks.add(c);
			}
		}
	}

	/** the current schema of a connection (null where the database has none, e.g. MySQL) */
	public static String getSchema(DatabaseMetaData meta) throws SQLException {
		String schema;
		try {
			schema = meta.getConnection().getSchema();
		} catch (AbstractMethodError | SQLException e) {
			schema = null;
		}
		if (schema == null && meta.getDatabaseProductName().toLowerCase(Locale.ENGLISH).contains("oracle"))
			schema = meta.getUserName().toUpperCase(Locale.ENGLISH);
		return schema;
	}

	@Override
	public Column getField(String name) {
		Column c = findField(name);
		if (c == null)
			throw new IscBizException("字段（" + name + "）在数据表（" + this.name + "）中不存在。");
		return c;
	}

	/** the column of that name (any case), or null */
	public Column findField(String name) {
		return name == null ? null : index.get(name.toLowerCase(Locale.ENGLISH));
	}

	public boolean hasField(String name) {
		return findField(name) != null;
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
		return name;
	}

	@Override
	public String getQuotedName() {
		if (quote == ' ' || quote == 0)
			return name;
		int i = name.indexOf('@');
		String t = i < 0 ? name : name.substring(0, i);
		return quote + t + quote + (i < 0 ? "" : name.substring(i));
	}

	/** the single primary key column, or null when the table has none or several */
	public Column getPrimaryKey() {
		return pks.size() == 1 ? pks.get(0) : null;
	}

	/** all primary key columns */
	public List<Column> getPrimaryKeys() {
		return pks;
	}

	@Override
	public String getPrimaryKeyName() {
		Column pk = getPrimaryKey();
		return pk == null ? null : pk.getName();
	}

	public String getRemark() {
		return remark;
	}

	@Override
	public String toString() {
		return name;
	}
}
