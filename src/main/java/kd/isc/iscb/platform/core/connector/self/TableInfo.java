/*
 * Builds a description of a database table for the connector. A name of the form table or
 * table@dbKey picks the table and the database. A connection is opened, column metadata is read
 * through Table and mapped to property entries, and the finally block closes the connection.
 * Events and actions are always empty lists.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;

public class TableInfo {

	public static Map<String, Object> get(String fullname) {
		int i = fullname.indexOf('@');
		String table_name = i < 0 ? fullname : fullname.substring(0, i);
		
		// Without @ the ISCB database is used; e.g. orders@erp reads table orders from erp, while
		// orders reads it from ISCB.
		String dbKey = i < 0 ? "ISCB" : fullname.substring(i + 1);
		Connection cn = TX.getConnection(dbKey, true);
		try {
			return getTableInfo(cn, table_name, fullname);
		} finally {
			DbUtil.close(cn);
		}
	}

	private static Map<String, Object> getTableInfo(Connection cn, String table_name, String fullname) {
		Map<String, Object> tableInfo = new HashMap<String, Object>();
		// The whole input, including any @dbKey suffix, serves as name, table_name and full_name,
		// while title holds the bare table name.
		tableInfo.put("name", fullname);
		tableInfo.put("table_name", fullname);
		tableInfo.put("type", "TABLE");
		tableInfo.put("full_name", fullname);
		tableInfo.put("title", table_name);
		Table table = new Table(cn, table_name, ' ');
		tableInfo.put("remark", table.getRemark());
		tableInfo.put("properties", getProperties(table));
		tableInfo.put("events",Collections.emptyList());
		tableInfo.put("actions",Collections.emptyList());
		return tableInfo;
	}

	private static Object getProperties(Table table) {
		List<Map<String, Object>> properties = new ArrayList<Map<String, Object>>(table.getFieldCount());
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column c = table.getField(i);
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("name", c.getName());
			Object label = c.getRealName();
			item.put("label", label);
			item.put("data_type", c.getDataType().toString());
			item.put("is_primary_key", c.isPrimaryKey());
			item.put("is_nullable", c.isNullable());
			item.put("remark", c.getRemark());
			properties.add(item);
		}
		return properties;
	}

	public static void initTableMapping() {
	}

}
