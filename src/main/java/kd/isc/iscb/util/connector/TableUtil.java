package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;

/**
 * Inserts, updates and deletes records (maps keyed by column name) in a {@link Table} through JDBC. Records are
 * found by the judge fields ("$" = those of the main table) or, without them, by the primary key.
 */
public class TableUtil {

	/** runs the first table action of the list (_SAVE when there is none) */
	public static Response doAction(Connection cn, Map<String, Object> data, Table table, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
		TableAction action = actions == null || actions.isEmpty() ? TableAction._SAVE : TableAction.find(actions.get(0));
		if (action == null)
			throw new IscBizException("数据表（" + table + "）不支持操作：" + actions.get(0));
		return doAction(cn, data, table, entryTables, judgeFields, action);
	}

	/**
	 * @param entryTables entry name -> (entry table, its column referring to the main row); the entry rows in
	 *            data[entry name] replace the saved ones
	 */
	public static Response doAction(Connection cn, Map<String, Object> data, Table table, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, TableAction action) {
		List<String> keys = judgeFields == null ? null : judgeFields.get("$");
		Object id = action == TableAction._INSERT ? null : queryPrimaryKey(data, table, null, keys, cn);
		if (action == TableAction._DELETE) {
			if (id == null)
				return new Response(null, SaveDataType.NOP, null);
			deleteEntries(cn, entryTables, id);
			delete(cn, table, data, keyColumns(table, keys));
			return new Response(D.s(id), SaveDataType.DELETE, null);
		}
		SaveDataType type;
		if (id != null) {
			if (table.getPrimaryKey() != null && !hasValue(data, table.getPrimaryKey()))
				data.put(table.getPrimaryKey().getName(), id);
			update(cn, table, data, keyColumns(table, keys));
			type = SaveDataType.UPDATE;
		} else if (id == null && action == TableAction._UPDATE) {
			return new Response(null, SaveDataType.NOP, null);
		} else {
			insert(cn, table, data);
			type = SaveDataType.INSERT;
			id = table.getPrimaryKey() == null ? null : data.get(table.getPrimaryKey().getName());
		}
		Map<String, String> mapping = saveEntries(cn, data, entryTables, id);
		return new Response(D.s(id), type, mapping);
	}

	private static void deleteEntries(Connection cn, Map<String, Pair<Table, String>> entryTables, Object id) {
		if (entryTables == null)
			return;
		for (Pair<Table, String> e : entryTables.values()) {
			Column fk = e.getA().getField(e.getB());
			DbUtil.executeUpdate(cn, "DELETE FROM " + e.getA().getQuotedName() + " WHERE " + fk.getBinding() + "=?",
					single(fk.toSqlParam(id)), single(fk.getSqlType()));
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> saveEntries(Connection cn, Map<String, Object> data, Map<String, Pair<Table, String>> entryTables, Object id) {
		if (entryTables == null || entryTables.isEmpty())
			return null;
		deleteEntries(cn, entryTables, id);
		Map<String, String> mapping = new HashMap<String, String>();
		for (Map.Entry<String, Pair<Table, String>> e : entryTables.entrySet()) {
			Object rows = data.get(e.getKey());
			if (!(rows instanceof List))
				continue;
			Table t = e.getValue().getA();
			for (Object r : (List<Object>) rows) {
				Map<String, Object> row = (Map<String, Object>) r;
				row.put(t.getField(e.getValue().getB()).getName(), id);
				insert(cn, t, row);
				Column pk = t.getPrimaryKey();
				if (pk != null && row.get("$id") != null)
					mapping.put(D.s(row.get("$id")), D.s(row.get(pk.getName())));
			}
		}
		return mapping;
	}

	/** inserts the columns of the table that the record holds */
	public static void insert(Connection cn, Table table, Map<String, Object> data) {
		List<String> fields = selectFields(table, data);
		if (fields.isEmpty())
			throw new IscBizException("数据中没有数据表（" + table + "）的字段。");
		List<Object> values = new ArrayList<Object>(fields.size());
		List<Integer> types = new ArrayList<Integer>(fields.size());
		for (String f : fields)
			add(table.getField(f), data, values, types);
		DbUtil.executeUpdate(cn, prepareInsertSQL(table, fields), values, types);
	}

	/** updates the row with the record's primary key; false when there is no such row */
	public static boolean update(Connection cn, Table table, Map<String, Object> data) {
		return update(cn, table, data, table.getPrimaryKeys()) > 0;
	}

	private static int update(Connection cn, Table table, Map<String, Object> data, List<Column> keys) {
		if (keys.isEmpty())
			throw new IscBizException("数据表（" + table + "）没有主键，也没有指定候选键。");
		StringBuilder sql = new StringBuilder("UPDATE ").append(table.getQuotedName()).append(" SET ");
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column c = table.getField(i);
			if (keys.contains(c) || !hasValue(data, c))
				continue;
			if (!values.isEmpty())
				sql.append(", ");
			sql.append(c.getBinding()).append("=?");
			add(c, data, values, types);
		}
		if (values.isEmpty())
			return (int) DbUtil.executeCount(cn, "SELECT COUNT(1) FROM " + table.getQuotedName() + where(keys, data, values, types), values, types);
		sql.append(where(keys, data, values, types));
		return DbUtil.executeUpdate(cn, sql.toString(), values, types);
	}

	private static int delete(Connection cn, Table table, Map<String, Object> data, List<Column> keys) {
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();
		String sql = "DELETE FROM " + table.getQuotedName() + where(keys, data, values, types);
		return DbUtil.executeUpdate(cn, sql, values, types);
	}

	private static String where(List<Column> keys, Map<String, Object> data, List<Object> values, List<Integer> types) {
		StringBuilder sb = new StringBuilder(" WHERE ");
		for (int i = 0; i < keys.size(); i++) {
			if (i > 0)
				sb.append(" AND ");
			sb.append(keys.get(i).getBinding()).append("=?");
			add(keys.get(i), data, values, types);
		}
		return sb.toString();
	}

	private static List<Column> keyColumns(Table table, List<String> judgeFields) {
		if (judgeFields == null || judgeFields.isEmpty())
			return table.getPrimaryKeys();
		List<Column> list = new ArrayList<Column>(judgeFields.size());
		for (String f : judgeFields)
			list.add(table.getField(f));
		return list;
	}

	/**
	 * The primary key value of the row matching the record's judge fields (or primary key), or null when there is
	 * none; 1 when the table has no primary key but the row exists.
	 *
	 * @param conditions null, or a map of further column = value conditions
	 */
	public static Object queryPrimaryKey(Map<String, Object> data, Table table, Object conditions, List<String> judgeFields, Connection cn) {
		List<Column> keys = new ArrayList<Column>(keyColumns(table, judgeFields));
		if (keys.isEmpty())
			return null;
		for (Column c : keys)
			if (!hasValue(data, c))
				return null;
		Map<String, Object> d = data;
		if (conditions instanceof Map) {
			d = new HashMap<String, Object>(data);
			for (Map.Entry<?, ?> e : ((Map<?, ?>) conditions).entrySet()) {
				Column c = table.getField(D.s(e.getKey()));
				d.put(c.getName(), e.getValue());
				keys.add(c);
			}
		}
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();
		Column pk = table.getPrimaryKey();
		String sql = "SELECT " + (pk == null ? "1" : pk.getBinding()) + " FROM " + table.getQuotedName() + where(keys, d, values, types);
		DataRow row = DbUtil.executeRow(cn, sql, values, types);
		return row == null ? null : row.getValue(0);
	}

	/** "SELECT attribute FROM table WHERE ..." on the judge field jf, or on all judge fields when jf is null */
	public static String generateQuerySingleValueSQL(Table table, String attribute, Map<String, Object> data, String jf, List<String> judgeFields, List<Object> values, List<Integer> types) {
		List<Column> keys = jf != null ? single(table.getField(jf)) : keyColumns(table, judgeFields);
		return "SELECT " + table.getField(attribute).getBinding() + " FROM " + table.getQuotedName() + where(keys, data, values, types);
	}

	/** the judge field values of a record joined into one string */
	public static String calcKeys(Map<String, Object> data, List<String> judgeFields) {
		StringBuilder sb = new StringBuilder();
		for (String f : judgeFields) {
			if (sb.length() > 0)
				sb.append('|');
			Object v = data.get(f);
			sb.append(v == null ? "" : D.s(v));
		}
		return sb.toString();
	}

	/** the record's value for the column, converted for a SQL parameter */
	public static Object getValue(Map<String, Object> data, Column c) {
		Object v = data.containsKey(c.getName()) ? data.get(c.getName()) : data.get(c.getRealName());
		return c.toSqlParam(v);
	}

	private static boolean hasValue(Map<String, Object> data, Column c) {
		return data.containsKey(c.getName()) || data.containsKey(c.getRealName());
	}

	private static void add(Column c, Map<String, Object> data, List<Object> values, List<Integer> types) {
		values.add(getValue(data, c));
		types.add(c.getSqlType());
	}

	/** whether a batch is inserted with only the columns its first record holds ("$strict" set) */
	public static boolean useStrict(Map<String, Object> row) {
		return D.x(row.get("$strict"));
	}

	/** the names of the table's columns that the record holds */
	public static List<String> selectFields(Table table, Map<String, Object> row) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < table.getFieldCount(); i++)
			if (hasValue(row, table.getField(i)))
				list.add(table.getField(i).getName());
		return list;
	}

	public static String prepareInsertSQL(Table table) {
		List<String> fields = new ArrayList<String>(table.getFieldCount());
		for (int i = 0; i < table.getFieldCount(); i++)
			fields.add(table.getField(i).getName());
		return prepareInsertSQL(table, fields);
	}

	public static String prepareInsertSQL(Table table, List<String> fields) {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table.getQuotedName()).append(" (");
		StringBuilder marks = new StringBuilder();
		for (String f : fields) {
			if (marks.length() > 0) {
				sql.append(", ");
				marks.append(", ");
			}
			sql.append(table.getField(f).getBinding());
			marks.append('?');
		}
		return sql.append(") VALUES (").append(marks).append(')').toString();
	}

	private static <T> List<T> single(T t) {
		List<T> list = new ArrayList<T>(1);
		list.add(t);
		return list;
	}
}
