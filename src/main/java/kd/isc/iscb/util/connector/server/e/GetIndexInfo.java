/*
 * Collects a table's indexes through DatabaseMetaData.getIndexInfo into a map keyed by index name.
 * Each metadata row describes one column of one index, so rows are grouped into one entry per
 * index. That entry's column list grows in the order the driver returns the rows.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;

/** Reads the indexes of a table. */
public class GetIndexInfo {

	/**
	 * index name -> {name, unique (Boolean), columns (List of column names in index order)}, the map
	 * {@link kd.isc.iscb.util.db.Index#Index(Map)} takes.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> get(Connection cn, String table) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		try {
			DatabaseMetaData meta = cn.getMetaData();
			String catalog = cn.getCatalog();
			String schema = Table.getSchema(meta);
			// The variants are tried as given, then lower case, then upper case, and the loop
			// stops at the first one that yields any index. For "Orders", the upper-case lookup
			// runs only if the first two find nothing.
			for (String name : GetTable.variants(table)) {
				ResultSet rs = meta.getIndexInfo(catalog, schema, name, false, false);
				try {
					while (rs.next()) {
						String index = rs.getString("INDEX_NAME");
						String column = rs.getString("COLUMN_NAME");
						if (index == null || column == null)
							continue; // table statistics
						Map<String, Object> item = (Map<String, Object>) result.get(index);
						if (item == null) {
							item = new HashMap<String, Object>();
							item.put("name", index);
							// The unique flag comes from the first row seen for each index. Later
							// rows of that index only add columns.
							item.put("unique", !rs.getBoolean("NON_UNIQUE"));
							item.put("columns", new ArrayList<String>());
							result.put(index, item);
						}
						((List<String>) item.get("columns")).add(column);
					}
				} finally {
					DbUtil.close(rs);
				}
				// The map is shared across variants, so a non-empty result means an earlier name
				// matched. This ends the search.
				if (!result.isEmpty())
					break;
			}
		} catch (SQLException e) {
			throw new IscBizException("读取数据表（" + table + "）的索引失败：" + e.getMessage(), e);
		}
		return result;
	}
}
