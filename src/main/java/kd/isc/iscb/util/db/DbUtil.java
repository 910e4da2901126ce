/*
 * Runs SQL over a JDBC connection and returns rows as DataRow objects. Each parameterized call
 * goes through prepare and setParams. These bind each value by its java.sql.Types code, or by its
 * Java type when it has no code. SQLExceptions become IscBizException carrying the SQL text.
 * Queries return a RowReader, which reads the metadata once, converts columns through read, and
 * closes its statement and result set at the end or on error. executeList and executeRow build on
 * that reader and close it themselves. The close overloads swallow errors and pass them to the
 * optional logger.
 */
package kd.isc.iscb.util.db;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Logger;
import kd.isc.iscb.util.misc.Pair;

/**
 * JDBC helper. SQL parameters are given as a list of values and a list of their java.sql.Types codes; a value
 * without a type code is bound by its Java type. Rows come back as {@link DataRow}s keyed by lower-case labels.
 */
public final class DbUtil {

	/**
	 * Volatile so that a logger set on one thread is seen by close calls on others. While it is
	 * null, swallowed errors go unlogged.
	 */
	private static volatile Logger logger;

	private DbUtil() {
	}

	/** the logger that receives the errors swallowed while closing resources */
	public static void setLogger(Logger logger) {
		DbUtil.logger = logger;
	}

	private static void log(String message, Throwable e) {
		// Copied to a local so that a concurrent setLogger(null) between the check and the call
		// cannot cause a NullPointerException.
		Logger l = logger;
		if (l != null)
			l.error(message, e);
	}

	private static IscBizException error(SQLException e, String sql) {
		return new IscBizException("SQL执行失败：" + e.getMessage() + "\nSQL：" + sql, e);
	}

	// ---------------------------------------------------------------- queries

	public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<?> params, List<?> types) {
		return executeQuery(cn, sql, params, types, 0);
	}

	/** a reader streaming the rows; the caller must close it ({@link #close(Object)}) */
	public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<?> params, List<?> types, int fetchSize) {
		// The reader takes ownership of both the statement and the result set.
		Pair<ResultSet, Statement> p = executeQuery2(cn, sql, params, types, fetchSize);
		return new RowReader(p.getB(), p.getA(), sql);
	}

	/** the open result set and its statement; the caller closes both ({@link #close(Statement, ResultSet)}) */
	public static Pair<ResultSet, Statement> executeQuery2(Connection cn, String sql, List<?> params, List<?> types, int fetchSize) {
		PreparedStatement ps = null;
		try {
			ps = prepare(cn, sql, params, types);
			// A fetch size of 0 keeps the driver's default. executeRow passes 1 because it reads
			// only one row.
			if (fetchSize > 0)
				ps.setFetchSize(fetchSize);
			return new Pair<ResultSet, Statement>(ps.executeQuery(), ps);
		} catch (SQLException e) {
			// On failure no caller receives the statement, so it is closed here. On success it
			// stays open together with its result set.
			close(ps);
			throw error(e, sql);
		}
	}

	public static List<DataRow> executeList(Connection cn, String sql, List<?> params, List<?> types) {
		ObjectReader<DataRow> reader = executeQuery(cn, sql, params, types, 0);
		try {
			List<DataRow> list = new ArrayList<DataRow>();
			for (DataRow row = reader.read(); row != null; row = reader.read())
				list.add(row);
			return list;
		} finally {
			// Closing in finally releases the statement even when reading a row throws.
			reader.close();
		}
	}

	public static DataRow executeRow(Connection cn, String sql) {
		return executeRow(cn, sql, null, null);
	}

	/** the first row, or null when there is none */
	public static DataRow executeRow(Connection cn, String sql, List<?> params, List<?> types) {
		ObjectReader<DataRow> reader = executeQuery(cn, sql, params, types, 1);
		try {
			return reader.read();
		} finally {
			reader.close();
		}
	}

	public static Object executeScalar(Connection cn, String sql) {
		return executeScalar(cn, sql, null, null);
	}

	/** the first column of the first row, or null */
	public static Object executeScalar(Connection cn, String sql, List<?> params, List<?> types) {
		DataRow row = executeRow(cn, sql, params, types);
		// getValue(0) reads by position, so the first column's label does not matter.
		return row == null ? null : row.getValue(0);
	}

	/** the row count of a query; a query that already is "SELECT COUNT(...) ..." gives its value */
	public static long executeCount(Connection cn, String sql, List<?> params, List<?> types) {
		// The text is lower-cased and stripped of whitespace before the test. "Select Count (*)
		// from t" becomes "selectcount(*)fromt" and is run as written. Any other query is wrapped
		// as a subquery aliased ISC_COUNT_T.
		boolean counts = sql.trim().toLowerCase(Locale.ENGLISH).replaceAll("\\s+", "").startsWith("selectcount(");
		// read returns Integer, Long or BigDecimal depending on the count column's type, so the
		// value passes through D.l.
		return D.l(executeScalar(cn, counts ? sql : "SELECT COUNT(*) FROM (" + sql + ") ISC_COUNT_T", params, types));
	}

	// ---------------------------------------------------------------- updates

	public static int executeUpdate(Connection cn, String sql) {
		// Uses a plain statement without parameters, so sql must already contain every value.
		Statement st = null;
		try {
			st = cn.createStatement();
			return st.executeUpdate(sql);
		} catch (SQLException e) {
			throw error(e, sql);
		} finally {
			close(st);
		}
	}

	public static int executeUpdate(Connection cn, String sql, List<?> params, List<?> types) {
		PreparedStatement ps = null;
		try {
			ps = prepare(cn, sql, params, types);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw error(e, sql);
		} finally {
			close(ps);
		}
	}

	/** runs the statement once per row of parameters */
	public static int[] executeBatch(Connection cn, String sql, List<? extends List<?>> rows, List<?> types) {
		PreparedStatement ps = null;
		try {
			ps = cn.prepareStatement(sql);
			for (List<?> row : rows) {
				// The same types list applies to every row of parameters.
				setParams(ps, row, types);
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (SQLException e) {
			// When the SQLException has a chained next exception, that exception is reported
			// instead of the outer one.
			SQLException next = e.getNextException();
			throw error(next == null ? e : next, sql);
		} finally {
			close(ps);
		}
	}

	// ---------------------------------------------------------------- parameters

	private static PreparedStatement prepare(Connection cn, String sql, List<?> params, List<?> types) throws SQLException {
		PreparedStatement ps = cn.prepareStatement(sql);
		try {
			setParams(ps, params, types);
			return ps;
		} catch (SQLException | RuntimeException e) {
			close(ps);
			throw e;
		}
	}

	private static void setParams(PreparedStatement ps, List<?> params, List<?> types) throws SQLException {
		if (params == null)
			return;
		for (int i = 0; i < params.size(); i++) {
			// A type code that is missing, null or beyond the end of types means binding by Java
			// type. For params [a, b, c] with types [12], a binds as VARCHAR and b and c bind
			// through setObject.
			Object t = types == null || i >= types.size() ? null : types.get(i);
			setParam(ps, i + 1, params.get(i), t == null ? null : D.i(t));
		}
	}

	private static void setParam(PreparedStatement ps, int i, Object v, Integer type) throws SQLException {
		// A plain java.util.Date becomes a Timestamp so that its time of day is kept. The java.sql
		// date and time classes are left unchanged.
		if (v instanceof java.util.Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time))
			v = new Timestamp(((java.util.Date) v).getTime());
		if (type == null) {
			if (v == null)
				ps.setNull(i, Types.NULL);
			else
				ps.setObject(i, v);
			return;
		}
		int t = type;
		if (v == null) {
			// A null CLOB or NCLOB is bound as a VARCHAR null and a null BLOB as BINARY. Other
			// codes are used as given.
			ps.setNull(i, t == Types.CLOB || t == Types.NCLOB ? Types.VARCHAR : t == Types.BLOB ? Types.BINARY : t);
			return;
		}
		switch (t) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			// Byte arrays bound to text columns are decoded as UTF-8. The binary case below
			// encodes strings as UTF-8 in the same way.
			ps.setString(i, v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : D.s(v));
			break;
		case Types.BIGINT:
			ps.setLong(i, D.l(v));
			break;
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			ps.setInt(i, D.i(v));
			break;
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			// A BigDecimal is passed through unchanged, and any other value is converted by D.n.
			// This applies to DOUBLE, FLOAT and REAL as well, so those also bind as decimals.
			ps.setBigDecimal(i, v instanceof BigDecimal ? (BigDecimal) v : D.n(v));
			break;
		case Types.BIT:
		case Types.BOOLEAN:
			ps.setBoolean(i, D.x(v));
			break;
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			// DATE is bound through setTimestamp as well. TIME has no case, so it falls through to
			// setObject.
			ps.setTimestamp(i, D.t(v));
			break;
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			ps.setBytes(i, v instanceof byte[] ? (byte[]) v : D.s(v).getBytes(StandardCharsets.UTF_8));
			break;
		default:
			ps.setObject(i, v);
		}
	}

	// ---------------------------------------------------------------- reading

	/** reads column i (1-based) of the current row as a plain Java value */
	public static Object read(ResultSet rs, int i) throws SQLException {
		// Each call looks up the column metadata. RowReader caches the column types instead of
		// doing this.
		return read(rs, i, rs.getMetaData().getColumnType(i));
	}

	private static Object read(ResultSet rs, int i, int type) throws SQLException {
		Object v;
		switch (type) {
		case Types.CLOB:
		case Types.NCLOB:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
			// The cases that return directly use getters that already return null for SQL NULL.
			return rs.getString(i);
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return rs.getBytes(i);
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return rs.getTimestamp(i);
		case Types.TIME:
			return rs.getTime(i);
		case Types.BIGINT:
			// getLong and getInt return 0 for SQL NULL, so these cases break out of the switch to
			// the wasNull check.
			v = rs.getLong(i);
			break;
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			v = rs.getInt(i);
			break;
		case Types.DECIMAL:
		case Types.NUMERIC:
			return rs.getBigDecimal(i);
		default:
			v = rs.getObject(i);
			// Driver-specific objects, meaning anything other than a string, number, boolean, date
			// or byte array, are replaced by their getString text.
			if (v != null && !(v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof java.util.Date || v instanceof byte[]))
				v = rs.getString(i);
			return v;
		}
		return rs.wasNull() ? null : v;
	}

	private static final class RowReader implements ObjectReader<DataRow> {
		private Statement st;
		private ResultSet rs;
		private final String sql;
		private String[] labels;
		private int[] types;
		private int count;

		RowReader(Statement st, ResultSet rs, String sql) {
			this.st = st;
			this.rs = rs;
			this.sql = sql;
		}

		@Override
		public DataRow read() {
			// rs is null after close, so reads after the end keep returning null.
			if (rs == null)
				return null;
			try {
				// Metadata is read on the first call only. Labels are lower-cased so that
				// DataRow's lower-case lookups find them.
				if (labels == null) {
					ResultSetMetaData md = rs.getMetaData();
					labels = new String[md.getColumnCount()];
					types = new int[labels.length];
					for (int i = 0; i < labels.length; i++) {
						labels[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ENGLISH);
						types[i] = md.getColumnType(i + 1);
					}
				}
				// The reader closes itself at the end of the rows, so a caller that reads every
				// row has already released the statement. A later close is harmless because the
				// fields are then null.
				if (!rs.next()) {
					close();
					return null;
				}
				Object[] values = new Object[labels.length];
				for (int i = 0; i < values.length; i++)
					values[i] = DbUtil.read(rs, i + 1, types[i]);
				count++;
				return new DataRow(labels, values);
			} catch (SQLException e) {
				close();
				throw error(e, sql);
			}
		}

		/** the number of rows read so far */
		@Override
		public int getTotalCount() {
			return count;
		}

		@Override
		public void close() {
			DbUtil.close(st, rs);
			st = null;
			rs = null;
		}
	}

	/** reads all rows (then closes the reader) as maps with "$id" = the value of the key column, "$pk" = its name */
	public static List<Object> toList(ObjectReader<DataRow> reader, String keyColumn) {
		List<Object> list = new ArrayList<Object>();
		try {
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				// toMap copies the row, so adding "$id" and "$pk" leaves the DataRow unchanged.
				Map<String, Object> m = row.toMap();
				if (keyColumn != null) {
					// DataRow.get falls back to the lower-case name, so a keyColumn of "FID" finds
					// the label "fid".
					m.put("$id", row.get(keyColumn));
					m.put("$pk", keyColumn);
				}
				list.add(m);
			}
		} finally {
			reader.close();
		}
		return list;
	}

	// ---------------------------------------------------------------- closing

	/** closes anything that has a close() method (connections, statements, readers, streams), logging errors */
	public static void close(Object o) {
		if (o == null)
			return;
		try {
			// Checks AutoCloseable first, then ObjectReader, and otherwise looks up a public
			// no-argument close() by reflection.
			if (o instanceof AutoCloseable)
				((AutoCloseable) o).close();
			else if (o instanceof ObjectReader)
				((ObjectReader<?>) o).close();
			else {
				Method m = o.getClass().getMethod("close");
				// setAccessible allows a public close() declared in a non-public class to be
				// invoked.
				m.setAccessible(true);
				m.invoke(o);
			}
		} catch (NoSuchMethodException e) {
			// nothing to close (e.g. a writer without close())
		} catch (Throwable e) {
			// Every other failure, including one thrown by close() itself, is logged and
			// swallowed.
			log("close " + o.getClass().getName(), e);
		}
	}

	/** ends the connection's transaction (commit when true, else roll back) and closes it */
	public static void close(Connection cn, boolean commit) {
		if (cn == null)
			return;
		try {
			// Commit or rollback happens only when auto-commit is off. With auto-commit on, the
			// connection is simply closed.
			if (!cn.getAutoCommit()) {
				if (commit)
					cn.commit();
				else
					cn.rollback();
			}
		} catch (SQLException e) {
			// A failed commit closes the connection and throws. A failed rollback is only logged,
			// and the connection is then closed below.
			if (commit) {
				close(cn);
				throw new IscBizException("提交事务失败：" + e.getMessage(), e);
			}
			log("rollback", e);
		}
		close(cn);
	}

	public static void close(Statement st, ResultSet rs) {
		// The result set is closed before its statement.
		close(rs);
		close(st);
	}

	// ---------------------------------------------------------------- sizes

	/** approximate memory size of a value in bytes (strings, numbers, maps, collections, arrays) */
	public static int getObjectSize(Object o) {
		// The estimate is a long capped at Integer.MAX_VALUE.
		return (int) Math.min(Integer.MAX_VALUE, size(o, 0));
	}

	private static long size(Object o, int depth) {
		// Scalar sizes are: null 4, a string 40 plus 2 per character (so "abc" is 46), a byte
		// array 16 plus its length, a BigDecimal 40, and other numbers, booleans, characters and
		// dates 24.
		if (o == null)
			return 4;
		if (o instanceof String)
			return 40 + 2L * ((String) o).length();
		if (o instanceof byte[])
			return 16 + ((byte[]) o).length;
		if (o instanceof BigDecimal)
			return 40;
		if (o instanceof Number || o instanceof Boolean || o instanceof Character || o instanceof java.util.Date)
			return 24;
		// Beyond depth 64 a container counts as 16 without being walked, so cyclic structures
		// still finish.
		if (depth > 64)
			return 16;
		// A map entry adds 32 plus its key and value, so {"a": 1} is 16 + 32 + 42 + 24 = 114.
		// Collection and Object[] elements add 8 plus the element's own size.
		long s = 16;
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				s += 32 + size(e.getKey(), depth + 1) + size(e.getValue(), depth + 1);
		} else if (o instanceof Collection) {
			for (Object x : (Collection<?>) o)
				s += 8 + size(x, depth + 1);
		} else if (o instanceof Object[]) {
			for (Object x : (Object[]) o)
				s += 8 + size(x, depth + 1);
		} else if (o.getClass().isArray()) {
			// Primitive arrays count 8 per element whatever the element width. Any other object
			// counts only the base 16.
			s += 8L * Array.getLength(o);
		}
		return s;
	}
}
