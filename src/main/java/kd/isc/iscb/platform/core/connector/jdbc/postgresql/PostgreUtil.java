/*
 * Lets PostgreSQL tables act as integration entities. A filter list and a sort list become WHERE
 * and ORDER BY text. Saving a batch takes two steps: handleOneKey or handleMultiKey first puts
 * each row's batch position under SEQ and splits the rows into inserts and updates, and
 * doBatchAction then removes SEQ, runs batched INSERT, UPDATE or DELETE statements and puts each
 * row's Response back at its first position. Values always go as ? parameters; only column
 * bindings and the quoted table name are written into the SQL.
 */
package kd.isc.iscb.platform.core.connector.jdbc.postgresql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * PostgreSQL tables used as entities: reading with the integration filter and order lists, and batch saving (rows
 * are first classified by their judge fields into inserts and updates).
 */
public class PostgreUtil {

	/**
	 * Rows per key probe: 2500 rows give three IN queries of 1000, 1000 and 500 parameters.
	 */
	private static final int MAX_PARAMS = 1000;
	/** position of a row in its batch, set by the classification so that responses keep the batch order */
	private static final String SEQ = "$pg_batch_seq";

	public static ObjectReader<Map<String, Object>> get(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> sort) {
		return new PostgreObjectReader(cn, entity, requires, filter, sort);
	}

	/** the WHERE text of the filter items ("" when there is none); parameters are appended to values and types */
	public static String createFilter(Schema table, List<Integer> types, List<Object> values, List<Map<String, Object>> filterList) {
		if (filterList == null || filterList.isEmpty()) {
			return "";
		}
		StringBuilder sql = new StringBuilder();
		for (int i = 0; i < filterList.size(); i++) {
			Map<String, Object> item = filterList.get(i);
			// Brackets are copied as written, so matching open and close brackets across items is
			// up to the caller.
			sql.append(D.s(item.get("filter_left_bracket")) == null ? "" : item.get("filter_left_bracket"));
			Object value = item.get("filter_value");
			// A value of "*" becomes the always-true condition and skips the column and
			// comparison.
			if ("*".equals(value)) {
				sql.append(" 1=1 ");
			} else {
				Column field = table.getField(D.s(item.get("filter_column")));
				sql.append(field.getBinding());
				// A string starting with "[" is parsed as a JSON array and handed on as a list.
				if (value instanceof String && ((String) value).startsWith("[")) {
					value = JSON.parseArray((String) value);
				}
				CommonUtil.filterCompareHandle(sql, values, item, field, value, types);
			}
			sql.append(D.s(item.get("filter_right_bracket")) == null ? "" : item.get("filter_right_bracket"));
			// An item's filter_link joins it to the next item; the last item's link is ignored,
			// and any value other than OR means AND.
			if (i < filterList.size() - 1) {
				sql.append("OR".equalsIgnoreCase(D.s(item.get("filter_link"))) ? " OR " : " AND ");
			}
		}
		return sql.toString().trim();
	}

	/** "col1 ASC, col2 DESC" of the sort items ("" when there is none) */
	public static String createOrderBy(Schema table, List<Map<String, String>> sortList) {
		if (sortList == null || sortList.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> item : sortList) {
			String mode = D.s(item.get("sort_mode"));
			sb.append(sb.length() == 0 ? "" : ", ").append(table.getField(D.s(item.get("sort_field"))).getBinding());
			// Only "desc", in any case, sorts descending; a missing or other mode gives ASC.
			sb.append("desc".equalsIgnoreCase(mode) ? " DESC" : " ASC");
		}
		return sb.toString();
	}

	/** rows whose key value is in the table go to for_update, the others to for_insert */
	public static void handleOneKey(ConnectionWrapper cn, Table table, String key, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update, List<Map<String, Object>> batch) {
		// mark must run before classification because doBatchAction reads SEQ to restore the
		// order; the row maps must be mutable.
		mark(batch);
		Column c = table.getField(key);
		Set<String> existing = new HashSet<String>();
		for (int from = 0; from < batch.size(); from += MAX_PARAMS) {
			List<Map<String, Object>> block = batch.subList(from, Math.min(batch.size(), from + MAX_PARAMS));
			List<Object> values = new ArrayList<Object>(block.size());
			List<Integer> types = new ArrayList<Integer>(block.size());
			for (Map<String, Object> row : block) {
				values.add(TableUtil.getValue(row, c));
				types.add(c.getSqlType());
			}
			String sql = "SELECT " + c.getBinding() + " FROM " + table.getQuotedName() + " WHERE " + c.getBinding() + " IN (" + CommonUtil.join(block.size(), "?", ",") + ")";
			ObjectReader<DataRow> reader = cn.executeQuery(sql, values, types);
			try {
				DataRow r;
				while ((r = reader.read()) != null) {
					// Found keys and row keys both pass through c.narrow and D.s, so they are
					// compared in the same string form.
					existing.add(D.s(c.narrow(r.getValue(0))));
				}
			} finally {
				DbUtil.close(reader);
			}
		}
		// Rows that share a key go to the same list, and so do repeated rows.
		for (Map<String, Object> row : batch) {
			(existing.contains(D.s(c.narrow(TableUtil.getValue(row, c)))) ? for_update : for_insert).add(row);
		}
	}

	/** the same with several judge fields (probes like the other JDBC connectors) */
	public static void handleMultiKey(ConnectionWrapper cn, Table table, List<String> keys, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update, List<Map<String, Object>> batch) {
		mark(batch);
		List<Column> columns = new ArrayList<Column>(keys.size());
		for (String key : keys) {
			columns.add(table.getField(key));
		}
		cn.classify(table, batch, columns, for_insert, for_update);
	}

	private static void mark(List<Map<String, Object>> batch) {
		for (int i = 0; i < batch.size(); i++) {
			batch.get(i).put(SEQ, i);
		}
	}

	/**
	 * Runs the action (_SAVE, _INSERT, _UPDATE, _DELETE) as batches; one response per row, in the order of the
	 * classified batch.
	 */
	public static List<Response> doBatchAction(ConnectionWrapper cn, Table table, String action, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update, String entity, List<String> judgeFields) {
		int n = for_insert.size() + for_update.size();
		Response[] result = new Response[n];
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(n);
		rows.addAll(for_insert);
		rows.addAll(for_update);
		int[] seq = new int[n];
		for (int i = 0; i < n; i++) {
			// SEQ is removed here so it is never written as a column.
			Object s = rows.get(i).remove(SEQ);
			// A missing or out-of-range position falls back to the row's place in rows.
			seq[i] = s == null || D.i(s) >= n || D.i(s) < 0 ? i : D.i(s);
		}
		String a = action == null ? "_SAVE" : action.toUpperCase();
		boolean insertAll = "_INSERT".equals(a);
		boolean delete = "_DELETE".equals(a);
		boolean noInsert = delete || "_UPDATE".equals(a);
		// _INSERT inserts every row, including the update rows. _UPDATE and _DELETE insert
		// nothing. Any other action, such as _SAVE, inserts for_insert and updates for_update.
		List<Map<String, Object>> inserts = insertAll ? rows : noInsert ? Collections.<Map<String, Object>> emptyList() : for_insert;
		List<Map<String, Object>> updates = insertAll ? Collections.<Map<String, Object>> emptyList() : for_update;
		List<Column> keys = keyColumns(table, judgeFields);
		String insertError = inserts.isEmpty() ? null : run(cn, table, inserts, null);
		// All inserts share one error and all updates share one; a failed statement marks every
		// row of its group.
		String updateError = updates.isEmpty() ? null : delete ? delete(cn, table, updates, keys) : runByFields(cn, table, updates, keys);
		for (int i = 0; i < n; i++) {
			String id = id(table, rows.get(i), judgeFields);
			Response r;
			// Reads as insertAll || (!noInsert && i < for_insert.size()). Under _UPDATE or
			// _DELETE, rows that would be inserts fall through to NOP.
			if (insertAll || !noInsert && i < for_insert.size()) {
				r = insertError == null ? new Response(id, SaveDataType.INSERT, null) : new Response(id, insertError);
			} else if (i >= for_insert.size()) {
				r = updateError == null ? new Response(id, delete ? SaveDataType.DELETE : SaveDataType.UPDATE, null) : new Response(id, updateError);
			} else {
				r = new Response(id, SaveDataType.NOP, null);
			}
			// Example: for_insert rows carry SEQ 3 and 0, for_update rows carry 1 and 2; rows[0]
			// lands in result[3], rows[2] in result[1].
			result[seq[i]] = r;
		}
		for (int i = 0; i < n; i++) {
			// A slot stays empty when two rows share a position; it is filled with a NOP Response
			// with a null id.
			if (result[i] == null) {
				result[i] = new Response(null, SaveDataType.NOP, null);
			}
		}
		List<Response> list = new ArrayList<Response>(n);
		Collections.addAll(list, result);
		return list;
	}

	private static List<Column> keyColumns(Table table, List<String> judgeFields) {
		if (judgeFields == null || judgeFields.isEmpty()) {
			// Without judge fields the table's primary keys act as the WHERE keys.
			return table.getPrimaryKeys();
		}
		List<Column> list = new ArrayList<Column>(judgeFields.size());
		for (String f : judgeFields) {
			list.add(table.getField(f));
		}
		return list;
	}

	private static String id(Table table, Map<String, Object> row, List<String> judgeFields) {
		Column pk = table.getPrimaryKey();
		// The id is the primary key value when the row has one; otherwise it is the judge-field
		// key, or null.
		if (pk != null && row.get(pk.getName()) != null) {
			return D.s(row.get(pk.getName()));
		}
		return judgeFields == null ? null : TableUtil.calcKeys(row, judgeFields);
	}

	/** batch UPDATE of rows grouped by the fields they carry; the first error message, or null */
	private static String runByFields(ConnectionWrapper cn, Table table, List<Map<String, Object>> rows, List<Column> keys) {
		Map<Set<String>, List<Map<String, Object>>> groups = new LinkedHashMap<Set<String>, List<Map<String, Object>>>();
		for (Map<String, Object> row : rows) {
			// Rows are grouped by the set of fields they carry, so every row in one UPDATE
			// statement has the same SET list.
			Set<String> fieldSet = new HashSet<String>(TableUtil.selectFields(table, row));
			List<Map<String, Object>> group = groups.get(fieldSet);
			if (group == null) {
				group = new ArrayList<Map<String, Object>>();
				groups.put(fieldSet, group);
			}
			group.add(row);
		}
		String error = null;
		for (List<Map<String, Object>> group : groups.values()) {
			// Every group runs even after a failure; only the first error is kept.
			String e = run(cn, table, group, keys);
			if (error == null) {
				error = e;
			}
		}
		return error;
	}

	/** batch INSERT (keys == null) or UPDATE ... WHERE keys; the error message, or null */
	private static String run(ConnectionWrapper cn, Table table, List<Map<String, Object>> rows, List<Column> keys) {
		Set<String> names = new LinkedHashSet<String>();
		for (Map<String, Object> row : rows) {
			// The insert column list is the union of the fields of all rows, in first-seen order.
			names.addAll(TableUtil.selectFields(table, row));
		}
		List<Column> fields = new ArrayList<Column>(names.size());
		for (String name : names) {
			Column c = table.getField(name);
			// For an UPDATE, key columns go in the WHERE, not in SET.
			if (keys == null || !keys.contains(c)) {
				fields.add(c);
			}
		}
		if (fields.isEmpty()) {
			// An insert with no table fields is an error; an update with only key fields has
			// nothing to set and counts as success.
			return keys == null ? "数据中没有数据表（" + table + "）的字段。" : null;
		}
		String sql;
		List<Column> params = new ArrayList<Column>(fields);
		if (keys == null) {
			sql = TableUtil.prepareInsertSQL(table, new ArrayList<String>(names));
		} else {
			if (keys.isEmpty()) {
				return "数据表（" + table + "）没有主键，也没有指定候选键。";
			}
			StringBuilder sb = new StringBuilder("UPDATE ").append(table.getQuotedName()).append(" SET ");
			for (int i = 0; i < fields.size(); i++) {
				sb.append(i == 0 ? "" : ", ").append(fields.get(i).getBinding()).append("=?");
			}
			sql = sb.append(where(keys)).toString();
			// Key values come after the SET values, in the same order as the WHERE built by
			// where().
			params.addAll(keys);
		}
		return batch(cn, sql, rows, params);
	}

	private static String delete(ConnectionWrapper cn, Table table, List<Map<String, Object>> rows, List<Column> keys) {
		if (keys.isEmpty()) {
			return "数据表（" + table + "）没有主键，也没有指定候选键。";
		}
		return batch(cn, "DELETE FROM " + table.getQuotedName() + where(keys), rows, keys);
	}

	private static String where(List<Column> keys) {
		StringBuilder sb = new StringBuilder(" WHERE ");
		for (int i = 0; i < keys.size(); i++) {
			sb.append(i == 0 ? "" : " AND ").append(keys.get(i).getBinding()).append("=?");
		}
		return sb.toString();
	}

	/**
	 * The parameter order must match the ? order of sql: one value list per row, one SQL type per
	 * column.
	 */
	private static String batch(ConnectionWrapper cn, String sql, List<Map<String, Object>> rows, List<Column> params) {
		List<List<Object>> batch = new ArrayList<List<Object>>(rows.size());
		List<Integer> types = new ArrayList<Integer>(params.size());
		for (Column c : params) {
			types.add(c.getSqlType());
		}
		try {
			for (Map<String, Object> row : rows) {
				List<Object> values = new ArrayList<Object>(params.size());
				for (Column c : params) {
					values.add(TableUtil.getValue(row, c));
				}
				batch.add(values);
			}
			cn.executeBatch(sql, batch, types);
			return null;
		} catch (RuntimeException e) {
			// A failure is returned as its message, or toString() when there is none, not thrown;
			// the caller marks the whole batch as failed.
			return e.getMessage() == null ? e.toString() : e.getMessage();
		}
	}
}
