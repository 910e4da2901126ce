/*
 * Wraps each command of the database proxy agent in a static method. call builds a request map
 * from the command name and alternating name/value arguments, and the context's invoke posts it
 * and unwraps the agent's answer. The answer is then copied into a fresh HashMap or ArrayList,
 * empty when the answer is null, or turned into the caller's types such as Table, Index or
 * MetaType. The methods share no state. classify is the one method that mixes local and remote
 * work: it sends the judge field values of all rows and splits the rows by the indexes the agent
 * answers.
 */
package kd.isc.iscb.util.connector.client;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;

/** Calls of the ISC database proxy agent (commands named after the methods, see {@link AbstractRemoteContext}). */
public class RemoteSystem {

	/**
	 * args must come in name/value pairs with String names; an odd count makes args[i + 1] throw
	 * ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException. For example
	 * call(ctx, "get_table", "table", "t1") sends {command: get_table, table: t1}.
	 */
	private static Object call(AbstractRemoteContext ctx, String command, Object... args) {
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("command", command);
		for (int i = 0; i < args.length; i += 2)
			req.put((String) args[i], args[i + 1]);
		return ctx.invoke(req);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		// A shallow copy the caller may change; a null answer gives an empty map, and an answer
		// that is not a Map throws ClassCastException.
		return o == null ? new HashMap<String, Object>() : new HashMap<String, Object>((Map<String, Object>) o);
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> list(Object o) {
		// The element type T is not checked here, so a wrong element type only fails where an
		// element is read as T.
		return o == null ? new ArrayList<T>() : new ArrayList<T>((List<T>) o);
	}

	/** a JDBC connection to the database behind the agent */
	public static Connection getConnection(AbstractRemoteContext ctx) {
		return RemoteConnection.create(ctx);
	}

	public static void test(AbstractRemoteContext ctx) {
		call(ctx, "test");
	}

	/** the database type behind the agent, e.g. "mysql", "oracle", "sqlserver", "postgresql" */
	public static String getDbType(AbstractRemoteContext ctx) {
		// Lower-cased so the result can be compared with lower-case names whatever case the agent
		// answers in.
		return D.s(call(ctx, "get_db_type")).toLowerCase();
	}

	public static List<String> getTables(AbstractRemoteContext ctx) {
		return list(call(ctx, "get_tables"));
	}

	/** table or view name -> kind */
	public static Map<String, MetaType> getMetaList(AbstractRemoteContext ctx) {
		Map<String, MetaType> result = new LinkedHashMap<String, MetaType>();
		// Each kind must be the exact name of a MetaType constant, or valueOf throws
		// IllegalArgumentException.
		for (Map.Entry<String, Object> e : map(call(ctx, "get_meta_list")).entrySet())
			result.put(e.getKey(), MetaType.valueOf(D.s(e.getValue())));
		return result;
	}

	/** answered as {name, quote, fields: [column maps as DatabaseMetaData.getColumns], primary_keys} */
	public static Table getTable(AbstractRemoteContext ctx, String tableName) {
		Map<String, Object> r = map(call(ctx, "get_table", "table", tableName));
		// The quote character is the first character of the answer's quote text; when that text is
		// null a space is used instead.
		String quote = D.s(r.get("quote"));
		return new Table(D.s(r.get("name")), quote == null ? ' ' : quote.charAt(0), RemoteSystem.<Map<String, Object>> list(r.get("fields")),
				RemoteSystem.<String> list(r.get("primary_keys")));
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Index> getIndexInfo(AbstractRemoteContext ctx, String tableName) {
		Map<String, Index> result = new HashMap<String, Index>();
		// Each value of the answer must be a Map, which the Index constructor reads; any other
		// value throws ClassCastException.
		for (Map.Entry<String, Object> e : map(call(ctx, "get_index_info", "table", tableName)).entrySet())
			result.put(e.getKey(), new Index((Map<String, Object>) e.getValue()));
		return result;
	}

	public static Map<String, Object> getTableInfo(AbstractRemoteContext ctx, String tableName) {
		return map(call(ctx, "get_table_info", "table", tableName));
	}

	public static List<Map<String, Object>> getEntityInfo(AbstractRemoteContext ctx, String name) {
		return list(call(ctx, "get_entity_info", "name", name));
	}

	public static Map<String, Object> getEnumInfo(AbstractRemoteContext ctx, String name) {
		return map(call(ctx, "get_enum_info", "name", name));
	}

	/** puts each row into for_update when the table has a row with its judge field values, else into for_insert */
	public static void classify(AbstractRemoteContext ctx, Table table, List<Column> judgeFields, List<Map<String, Object>> rows, List<Map<String, Object>> forInsert,
			List<Map<String, Object>> forUpdate) {
		// Columns go to the agent by real name, while the values are read by TableUtil.getValue,
		// which looks a column up in the row by its name first and its real name second.
		List<String> names = new ArrayList<String>(judgeFields.size());
		for (Column c : judgeFields)
			names.add(c.getRealName());
		// One key list per row, in row order, so row i and key i share an index: for judge fields
		// A, B and rows r0, r1 the agent gets [[r0.A, r0.B], [r1.A, r1.B]].
		List<List<Object>> keys = new ArrayList<List<Object>>(rows.size());
		for (Map<String, Object> row : rows) {
			List<Object> key = new ArrayList<Object>(judgeFields.size());
			for (Column c : judgeFields)
				key.add(RemoteConnection.encode(TableUtil.getValue(row, c)));
			keys.add(key);
		}
		// The agent answers the indexes of the keys that matched a row; for three rows and the
		// answer [0, 2], rows 0 and 2 go to forUpdate and row 1 to forInsert. Repeated indexes
		// collapse in the set.
		Set<Integer> found = new HashSet<Integer>();
		for (Object i : list(call(ctx, "classify", "table", table.getName(), "fields", names, "rows", keys)))
			found.add(D.i(i));
		// Each row goes to exactly one list, keeping its input order; both lists are appended to,
		// not cleared.
		for (int i = 0; i < rows.size(); i++)
			(found.contains(i) ? forUpdate : forInsert).add(rows.get(i));
	}

	public static boolean isEventEnabled(AbstractRemoteContext ctx) {
		return D.x(call(ctx, "is_event_enabled"));
	}

	public static void attachEvents(AbstractRemoteContext ctx, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity, String[] events,
			Map<String, Object> requires) {
		// events travels as a list, so a null array throws NullPointerException in Arrays.asList;
		// the trigger type travels as its constant name.
		call(ctx, "attach_events", "isc_hub", iscHub, "trigger_type", type.name(), "trigger_id", triggerId, "entity", entity, "events", Arrays.asList(events),
				"requires", requires);
	}

	public static void detachEvents(AbstractRemoteContext ctx, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity) {
		call(ctx, "detach_events", "isc_hub", iscHub, "trigger_type", type.name(), "trigger_id", triggerId, "entity", entity);
	}

	/** pushes the events again */
	public static void rePushEventData(AbstractRemoteContext ctx, List<Object> ids) {
		call(ctx, "repush", "ids", ids);
	}

	/** the SQL limited to its first topN rows, in the agent database's dialect */
	public static String topSQL(AbstractRemoteContext ctx, String sql, int topN) {
		return D.s(call(ctx, "top_sql", "sql", sql, "top", topN));
	}

	/** sends 64 KB to the agent and back ("echo") and reports the time taken */
	public static String netSpeedTest(AbstractRemoteContext ctx) {
		char[] data = new char[65536];
		Arrays.fill(data, 'x');
		long start = System.currentTimeMillis();
		Object echo = call(ctx, "echo", "data", new String(data));
		// Clamped to at least 1 ms so the rate never divides by zero. The KB count adds the echo's
		// length to the 64 KB sent, while the rate assumes a full 128 KB: for a full echo taking
		// 250 ms it reports 128 KB, 250 ms, about 512 KB/s.
		long ms = Math.max(1, System.currentTimeMillis() - start);
		return "发送并接收 " + (65536 + D.s(echo).length()) / 1024 + " KB，耗时 " + ms + " ms，约 " + (128L * 1000 / ms) + " KB/s。";
	}
}
