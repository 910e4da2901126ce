/*
 * Builds a JDBC Connection from dynamic proxies that forward SQL to an agent through
 * AbstractRemoteContext.invoke. prepareStatement and createStatement hand out a PreparedStatement
 * proxy backed by a Stmt handler. Stmt gathers SQL text and parameters, and each execute call
 * builds one request from them. A query answer is wrapped in a ResultSet proxy backed by Rows,
 * which converts each cell for the getter called. Any method a handler does not list falls through
 * to common, which answers the Object methods and throws SQLFeatureNotSupportedException for the
 * rest.
 */
package kd.isc.iscb.util.connector.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Time;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.isc.iscb.util.dt.D;

/**
 * A JDBC connection tunnelled to the database behind an ISC database proxy: statements are sent as the commands
 * "query" {sql, params, types, max_rows} -> {columns: [{label, type, type_name, precision, scale, nullable}], rows},
 * "update" {sql, params, types} -> count and "batch" {sql, rows, types} -> counts. There are no transactions (each
 * statement commits at the agent). Dates travel as milliseconds, bytes as Base64.
 */
final class RemoteConnection {

	private RemoteConnection() {
	}

	static Connection create(final AbstractRemoteContext ctx) {
		// A one-element array lets the anonymous handler change the flag that close, isClosed and
		// isValid share, since a captured local must be effectively final.
		final boolean[] closed = new boolean[1];
		return proxy(Connection.class, new InvocationHandler() {
			@Override
			public Object invoke(Object self, Method m, Object[] args) throws Throwable {
				// Dispatch goes by method name only, so all overloads of a name share one branch.
				switch (m.getName()) {
				case "close":
					closed[0] = true;
					return null;
				case "isClosed":
					return closed[0];
				case "isValid":
					return !closed[0];
				case "getAutoCommit":
					return true;
				case "isReadOnly":
					return false;
				// These calls are accepted and have no effect; the getters among them report null.
				case "setAutoCommit":
				case "commit":
				case "rollback":
				case "setReadOnly":
				case "clearWarnings":
				case "getWarnings":
				case "getCatalog":
				case "getSchema":
					return null;
				case "prepareStatement":
				case "createStatement":
					// Both factory methods get the same PreparedStatement proxy. createStatement()
					// has no String argument, so it starts with null SQL until an execute(String)
					// or addBatch(String) supplies it.
					return proxy(PreparedStatement.class, new Stmt(ctx, (Connection) self, args == null || args.length == 0 || !(args[0] instanceof String) ? null : (String) args[0]));
				default:
					return common(self, m, args, "Connection");
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler h) {
		return (T) Proxy.newProxyInstance(RemoteConnection.class.getClassLoader(), new Class<?>[] { type }, h);
	}

	/**
	 * Fallback shared by every proxy here: equals compares proxy identity, and isWrapperFor is
	 * always false.
	 */
	private static Object common(Object self, Method m, Object[] args, String what) throws SQLException {
		switch (m.getName()) {
		case "equals":
			return self == args[0];
		case "hashCode":
			return System.identityHashCode(self);
		case "toString":
			return "Remote" + what + "@" + Integer.toHexString(System.identityHashCode(self));
		case "isWrapperFor":
			return false;
		default:
			throw new SQLFeatureNotSupportedException("数据库代理的" + what + "不支持：" + m.getName());
		}
	}

	/**
	 * A Date (and so a java.sql.Timestamp) becomes epoch milliseconds, e.g. new Date(1000) becomes
	 * 1000L. A byte[] becomes a Base64 string, and any other value is sent unchanged.
	 */
	static Object encode(Object v) {
		if (v instanceof java.util.Date)
			return ((java.util.Date) v).getTime();
		if (v instanceof byte[])
			return Base64.getEncoder().encodeToString((byte[]) v);
		return v;
	}

	private static final class Stmt implements InvocationHandler {
		private final AbstractRemoteContext ctx;
		private final Connection cn;
		private String sql;
		/**
		 * Keyed by the 1-based parameter index, so lastKey gives the highest index set.
		 */
		private final TreeMap<Integer, Object> params = new TreeMap<Integer, Object>();
		private final TreeMap<Integer, Integer> types = new TreeMap<Integer, Integer>();
		private final List<List<Object>> batch = new ArrayList<List<Object>>();
		private final List<String> batchSql = new ArrayList<String>();
		private ResultSet last;
		/**
		 * -1 means the last execution produced no update count.
		 */
		private int updateCount = -1;
		private int maxRows;
		private boolean closed;

		Stmt(AbstractRemoteContext ctx, Connection cn, String sql) {
			this.ctx = ctx;
			this.cn = cn;
			this.sql = sql;
		}

		@Override
		public Object invoke(Object self, Method m, Object[] args) throws Throwable {
			String name = m.getName();
			// A setter taking an index and a value is recorded here. Setters that setParam does
			// not list fall through to the switch below.
			if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer && setParam(name, args))
				return null;
			// SQL passed to an execute method or to addBatch replaces the stored text, so later
			// calls without text reuse it.
			if (args != null && args.length > 0 && args[0] instanceof String && (name.startsWith("execute") || name.equals("addBatch")))
				sql = (String) args[0];
			switch (name) {
			case "executeQuery":
				return last = query();
			case "executeUpdate":
				return updateCount = update();
			case "execute":
				// The first keyword decides the command. For "  WITH t AS (...) SELECT", trimming
				// and lower-casing give "with…", so it runs as a query and returns true; anything
				// else is sent as "update".
				String s = sql.trim().toLowerCase(Locale.ENGLISH);
				if (s.startsWith("select") || s.startsWith("with")) {
					last = query();
					updateCount = -1;
					return true;
				}
				updateCount = update();
				return false;
			case "addBatch":
				// addBatch(String) queues the SQL text, while addBatch() snapshots the current
				// parameter values as one row.
				if (args != null && args.length > 0 && args[0] instanceof String)
					batchSql.add(sql);
				else
					batch.add(values());
				return null;
			case "executeBatch":
				return executeBatch();
			case "getResultSet":
				return last;
			case "getUpdateCount":
				return updateCount;
			case "getMoreResults":
				// Each execution yields at most one result, so there are never more results and
				// the count is cleared.
				updateCount = -1;
				return false;
			case "setMaxRows":
				maxRows = (Integer) args[0];
				return null;
			case "getMaxRows":
				return maxRows;
			case "getFetchSize":
				return 0;
			case "setFetchSize":
			case "setQueryTimeout":
			case "setEscapeProcessing":
			case "setPoolable":
			case "setFetchDirection":
			case "clearWarnings":
			case "getWarnings":
				return null;
			case "clearParameters":
				params.clear();
				types.clear();
				return null;
			case "clearBatch":
				batch.clear();
				batchSql.clear();
				return null;
			case "getConnection":
				return cn;
			case "close":
				closed = true;
				return null;
			case "isClosed":
				return closed;
			default:
				return common(self, m, args, "Statement");
			}
		}

		/**
		 * Maps a setter to the JDBC type code sent in "types", stores the encoded value, and
		 * returns true when the call was handled. setNull stores a null value with the caller's
		 * type.
		 */
		private boolean setParam(String name, Object[] args) {
			Integer type;
			switch (name) {
			case "setNull":
				params.put((Integer) args[0], null);
				types.put((Integer) args[0], (Integer) args[1]);
				return true;
			case "setString":
			case "setNString":
				type = Types.VARCHAR;
				break;
			case "setLong":
				type = Types.BIGINT;
				break;
			case "setInt":
			case "setShort":
			case "setByte":
				type = Types.INTEGER;
				break;
			case "setBigDecimal":
			case "setDouble":
			case "setFloat":
				type = Types.DECIMAL;
				break;
			case "setBoolean":
				type = Types.BOOLEAN;
				break;
			case "setTimestamp":
			case "setDate":
				type = Types.TIMESTAMP;
				break;
			case "setTime":
				type = Types.TIME;
				break;
			case "setBytes":
				type = Types.BLOB;
				break;
			case "setObject":
				// setObject(i, v) leaves the type null, while setObject(i, v, Types.BIGINT)
				// records BIGINT.
				type = args.length > 2 && args[2] instanceof Integer ? (Integer) args[2] : null;
				break;
			default:
				return false;
			}
			params.put((Integer) args[0], encode(args[1]));
			types.put((Integer) args[0], type);
			return true;
		}

		private List<Object> values() {
			List<Object> list = new ArrayList<Object>(params.size());
			// Builds a dense list from index 1 to the highest index set, with gaps as null. For
			// example, {1: "a", 3: "c"} gives ["a", null, "c"].
			for (int i = 1; i <= (params.isEmpty() ? 0 : params.lastKey()); i++)
				list.add(params.get(i));
			return list;
		}

		private List<Integer> typeList() {
			List<Integer> list = new ArrayList<Integer>(types.size());
			// Built separately from values, so the two lists can differ in length when setNull and
			// setter calls cover different indexes.
			for (int i = 1; i <= (types.isEmpty() ? 0 : types.lastKey()); i++)
				list.add(types.get(i));
			return list;
		}

		/**
		 * The "key" field is added later by AbstractRemoteContext when it posts the request.
		 */
		private Map<String, Object> request(String command) {
			Map<String, Object> req = new HashMap<String, Object>();
			req.put("command", command);
			req.put("sql", sql);
			req.put("types", typeList());
			return req;
		}

		@SuppressWarnings("unchecked")
		private ResultSet query() {
			Map<String, Object> req = request("query");
			req.put("params", values());
			req.put("max_rows", maxRows);
			Map<String, Object> r = (Map<String, Object>) ctx.invoke(req);
			return proxy(ResultSet.class, new Rows((List<Map<String, Object>>) r.get("columns"), (List<List<Object>>) r.get("rows")));
		}

		private int update() {
			Map<String, Object> req = request("update");
			req.put("params", values());
			return D.i(ctx.invoke(req));
		}

		private int[] executeBatch() {
			// Text batches run as one "update" per statement, with counts in queue order; sql is
			// left at the last batch text. Parameter batches go as a single "batch" command.
			if (!batchSql.isEmpty()) {
				int[] counts = new int[batchSql.size()];
				for (int i = 0; i < counts.length; i++) {
					sql = batchSql.get(i);
					counts[i] = update();
				}
				batchSql.clear();
				return counts;
			}
			Map<String, Object> req = request("batch");
			// The rows are copied before the queue is cleared, so the request keeps its own list.
			req.put("rows", new ArrayList<List<Object>>(batch));
			batch.clear();
			List<?> counts = (List<?>) ctx.invoke(req);
			int[] result = new int[counts.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = D.i(counts.get(i));
			return result;
		}
	}

	private static final class Rows implements InvocationHandler {
		private final List<Map<String, Object>> columns;
		private final List<List<Object>> rows;
		/**
		 * -1 places the cursor before the first row. With 2 rows, next returns true, true, then
		 * false, and each extra call keeps advancing.
		 */
		private int cursor = -1;
		private boolean wasNull;
		private boolean closed;

		Rows(List<Map<String, Object>> columns, List<List<Object>> rows) {
			this.columns = columns;
			this.rows = rows == null ? new ArrayList<List<Object>>() : rows;
		}

		/**
		 * An Integer is taken as a 1-based column number unchanged. A name is matched
		 * case-insensitively against the labels, e.g. "ID" finds label "id" at position 1.
		 */
		private int index(Object col) throws SQLException {
			if (col instanceof Integer)
				return (Integer) col;
			for (int i = 0; i < columns.size(); i++)
				if (String.valueOf(col).equalsIgnoreCase(D.s(columns.get(i).get("label"))))
					return i + 1;
			throw new SQLException("列不存在：" + col);
		}

		private Object meta(int col, String key) {
			return columns.get(col - 1).get(key);
		}

		@Override
		public Object invoke(Object self, Method m, Object[] args) throws Throwable {
			String name = m.getName();
			switch (name) {
			case "next":
				return ++cursor < rows.size();
			case "close":
				closed = true;
				return null;
			case "isClosed":
				return closed;
			case "wasNull":
				return wasNull;
			case "findColumn":
				return index(args[0]);
			case "getType":
				return ResultSet.TYPE_FORWARD_ONLY;
			case "getConcurrency":
				return ResultSet.CONCUR_READ_ONLY;
			case "getFetchSize":
				return 0;
			case "setFetchSize":
			case "getWarnings":
			case "clearWarnings":
			case "getStatement":
				return null;
			case "getMetaData":
				// Metadata is read from the column maps, and getColumnName returns the label too.
				return proxy(ResultSetMetaData.class, new InvocationHandler() {
					@Override
					public Object invoke(Object s, Method mm, Object[] a) throws Throwable {
						switch (mm.getName()) {
						case "getColumnCount":
							return columns.size();
						case "getColumnLabel":
						case "getColumnName":
							return D.s(meta((Integer) a[0], "label"));
						case "getColumnType":
							return D.i(meta((Integer) a[0], "type"));
						case "getColumnTypeName":
							return D.s(meta((Integer) a[0], "type_name"));
						case "getPrecision":
							return D.i(meta((Integer) a[0], "precision"));
						case "getScale":
							return D.i(meta((Integer) a[0], "scale"));
						case "isNullable":
							return D.x(meta((Integer) a[0], "nullable")) ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
						default:
							return common(s, mm, a, "ResultSetMetaData");
						}
					}
				});
			default:
				// Any one-argument getter, including getObject, reads the current row and sets
				// wasNull. The column's type drives getObject conversion, and the method's return
				// type picks the default for null.
				if (name.startsWith("get") && args != null && args.length == 1) {
					int col = index(args[0]);
					Object v = rows.get(cursor).get(col - 1);
					wasNull = v == null;
					return convert(name, v, D.i(meta(col, "type")), m.getReturnType());
				}
				return common(self, m, args, "ResultSet");
			}
		}
	}

	private static Object convert(String getter, Object v, int type, Class<?> returnType) {
		// A null cell gives false for boolean, zero for other primitives and null for objects. For
		// example, getInt on null returns 0 with wasNull true.
		if (v == null)
			return returnType == boolean.class ? Boolean.FALSE : returnType.isPrimitive() ? zero(returnType) : null;
		switch (getter) {
		case "getObject":
			// getObject rebuilds Java types from the JSON form by column type. Unlisted types are
			// returned as decoded.
			switch (type) {
			case Types.DATE:
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return D.t(v);
			case Types.BIGINT:
				return D.l(v);
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return D.i(v);
			case Types.DECIMAL:
			case Types.NUMERIC:
				return D.n(v);
			case Types.BLOB:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return bytes(v);
			default:
				return v;
			}
		case "getString":
		case "getNString":
			return D.s(v);
		case "getLong":
			return D.l(v);
		case "getInt":
			return D.i(v);
		case "getShort":
			return (short) D.i(v);
		case "getByte":
			return (byte) D.i(v);
		case "getDouble":
			return D.n(v).doubleValue();
		case "getFloat":
			return D.n(v).floatValue();
		case "getBigDecimal":
			return D.n(v);
		case "getBoolean":
			return D.x(v);
		case "getTimestamp":
			return D.t(v);
		case "getDate":
			// Both are built from the milliseconds that D.t yields.
			return new java.sql.Date(D.t(v).getTime());
		case "getTime":
			return new Time(D.t(v).getTime());
		case "getBytes":
			return bytes(v);
		default:
			return v;
		}
	}

	private static Object zero(Class<?> type) {
		if (type == long.class)
			return 0L;
		if (type == double.class)
			return 0d;
		if (type == float.class)
			return 0f;
		if (type == short.class)
			return (short) 0;
		if (type == byte.class)
			return (byte) 0;
		// int is the remaining primitive case, since boolean is handled before zero is called.
		return 0;
	}

	private static byte[] bytes(Object v) {
		// A byte[] is returned as is, and anything else is read as Base64 text.
		return v instanceof byte[] ? (byte[]) v : Base64.getDecoder().decode(D.s(v));
	}
}
