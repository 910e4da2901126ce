package kd.isc.iscb.util.connector.server.e;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.isc.iscb.util.db.DbUtil;

/** Reads the columns and the primary key of a table from {@link DatabaseMetaData}. */
public class GetTable {

	/**
	 * The rows of {@link DatabaseMetaData#getColumns} for the table (keys as JDBC names them, e.g. COLUMN_NAME,
	 * DATA_TYPE), in column order. The name is tried as given, in lower case and in upper case.
	 */
	public static List<Map<String, Object>> getTableFields(DatabaseMetaData meta, String table, String catalog, String schema) throws SQLException {
		for (String name : variants(table)) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			ResultSet rs = meta.getColumns(catalog, schema, name, "%");
			try {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					if (!name.equals(rs.getString("TABLE_NAME")))
						continue; // '_' is a wildcard in the pattern
					Map<String, Object> row = new HashMap<String, Object>();
					for (int i = 1; i <= md.getColumnCount(); i++)
						row.put(md.getColumnLabel(i).toUpperCase(Locale.ENGLISH), rs.getObject(i));
					list.add(row);
				}
			} finally {
				DbUtil.close(rs);
			}
			if (!list.isEmpty())
				return list;
		}
		return new ArrayList<Map<String, Object>>(0);
	}

	/** the primary key column names of the table, in key order */
	public static List<String> getPrimaryKeyFields(DatabaseMetaData meta, String table, String catalog, String schema) throws SQLException {
		for (String name : variants(table)) {
			TreeMap<Integer, String> keys = new TreeMap<Integer, String>();
			ResultSet rs = meta.getPrimaryKeys(catalog, schema, name);
			try {
				while (rs.next())
					keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
			} finally {
				DbUtil.close(rs);
			}
			if (!keys.isEmpty())
				return new ArrayList<String>(keys.values());
		}
		return new ArrayList<String>(0);
	}

	static String[] variants(String table) {
		return new String[] { table, table.toLowerCase(Locale.ENGLISH), table.toUpperCase(Locale.ENGLISH) };
	}
}
