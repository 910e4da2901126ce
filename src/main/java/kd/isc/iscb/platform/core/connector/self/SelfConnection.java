/*
 * Statements handed out here are dynamic proxies. Each one's StatementHandler holds one routed
 * connection and the real driver statement, and closing the proxy closes both. Closing the
 * SelfConnection only releases the metadata connection, which is opened lazily. Prepared and
 * callable statements are routed when they are created. A plain Statement is routed by the first
 * SQL it executes and keeps that connection for all later SQL. Transaction, catalog, schema,
 * read-only and client-info setters are accepted and ignored, and savepoints are refused.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import kd.isc.iscb.platform.core.util.ConnectionUtil;
import kd.isc.iscb.util.db.DbUtil;

/**
 * A JDBC connection over the host's own databases: every statement runs on the connection of the route of the table
 * it names ("TABLE@route", default ISCB route; the suffix is removed from the SQL), and that connection is closed with
 * the statement. Always auto-commit (the host decides transactions); metadata comes from the ISCB route.
 */
public class SelfConnection implements Connection {

	/**
	 * Connection on the ISCB route, opened on first use by meta() and used for metadata, LOB and
	 * array factories; it is reset to null by close().
	 */
	private Connection meta;
	/**
	 * Guarded by this object's monitor. Once set, meta() and the creation of a new routed
	 * statement fail, but statements already opened keep working until they are closed.
	 */
	private boolean closed;

	/**
	 * SQL in which getTableName finds no table goes to the ISCB route (empty route name);
	 * otherwise the factory chooses the connection from the SQL. The caller owns the returned
	 * connection and must close it.
	 */
	static Connection route(String sql) {
		String table = kd.isc.iscb.util.connector.server.Util.getTableName(sql);
		return table == null ? ConnectionUtil.getTableConnection("") : SelfConnectionFactory.getConnection(sql);
	}

	/**
	 * Only SQL that names a table is translated; SQL without one is passed on unchanged, matching
	 * the routing choice in route().
	 */
	static String sql(String sql) {
		return kd.isc.iscb.util.connector.server.Util.getTableName(sql) == null ? sql : Util.translate(sql);
	}

	/**
	 * Synchronized together with close() so that a concurrent close cannot leave a freshly opened
	 * metadata connection behind unclosed.
	 */
	private synchronized Connection meta() throws SQLException {
		if (closed) {
			throw new SQLException("connection is closed");
		}
		if (meta == null) {
			meta = ConnectionUtil.getTableConnection("");
		}
		return meta;
	}

	private <T extends Statement> T statement(Class<T> type, String sql, int... args) throws SQLException {
		StatementHandler h = new StatementHandler(this, args);
		if (sql != null) {
			h.open(type, sql);
		}
		return type.cast(Proxy.newProxyInstance(SelfConnection.class.getClassLoader(), new Class<?>[] { type }, h));
	}

	/** routes a statement; a plain Statement opens its connection at the first SQL it is given */
	private static final class StatementHandler implements InvocationHandler {
		/**
		 * Returned by getConnection() so callers see the SelfConnection, not the routed physical
		 * connection.
		 */
		private final SelfConnection owner;
		private final int[] args;
		/**
		 * Pairs of (Method, arguments) for set* calls made on a plain Statement before it has a
		 * connection; they are replayed on the real statement right after it is opened.
		 */
		private final List<Object[]> settings = new ArrayList<Object[]>();
		private Connection cn;
		private Statement real;
		private boolean closed;

		StatementHandler(SelfConnection owner, int[] args) {
			this.owner = owner;
			this.args = args;
		}

		void open(Class<?> type, String sql) throws SQLException {
			if (owner.isClosed()) {
				throw new SQLException("connection is closed");
			}
			cn = route(sql);
			try {
				String s = sql(sql);
				if (type == CallableStatement.class) {
					real = args.length == 0 ? cn.prepareCall(s) : args.length == 2 ? cn.prepareCall(s, args[0], args[1]) : cn.prepareCall(s, args[0], args[1], args[2]);
				} else if (type == PreparedStatement.class) {
					real = args.length == 0 ? cn.prepareStatement(s) : args.length == 1 ? cn.prepareStatement(s, args[0])
							: args.length == 2 ? cn.prepareStatement(s, args[0], args[1]) : cn.prepareStatement(s, args[0], args[1], args[2]);
				} else {
					real = args.length == 0 ? cn.createStatement() : args.length == 2 ? cn.createStatement(args[0], args[1]) : cn.createStatement(args[0], args[1], args[2]);
				}
			} catch (SQLException | RuntimeException e) {
				DbUtil.close(cn);
				throw e;
			}
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
			// These object and lifecycle methods are answered before the closed check, so close,
			// isClosed, equals and hashCode still work on a closed statement.
			String n = m.getName();
			if (n.equals("close")) {
				if (!closed) {
					closed = true;
					try {
						if (real != null) {
							real.close();
						}
					} finally {
						DbUtil.close(cn);
					}
				}
				return null;
			}
			if (n.equals("isClosed")) {
				return closed;
			}
			if (n.equals("getConnection")) {
				return owner;
			}
			if (n.equals("toString")) {
				return "SelfStatement(" + real + ")";
			}
			if (n.equals("hashCode")) {
				return System.identityHashCode(proxy);
			}
			if (n.equals("equals")) {
				return proxy == a[0];
			}
			if (closed) {
				throw new SQLException("statement is closed");
			}
			// A call counts as carrying SQL only when its first declared parameter is a String and
			// it is an execute* or addBatch call. This keeps setString(int, String) and similar
			// calls from being treated as SQL.
			boolean withSql = a != null && a.length > 0 && a[0] instanceof String && m.getParameterTypes()[0] == String.class
					&& (n.startsWith("execute") || n.equals("addBatch"));
			// Example: createStatement(), setFetchSize(100), executeQuery("SELECT ... FROM T@r")
			// records the fetch size, opens a statement on route r, replays setFetchSize and then
			// runs the translated query.
			if (real == null) {
				if (!withSql) {
					if (n.startsWith("set")) {
						settings.add(new Object[] { m, a });
						return null;
					}
					throw new SQLException("no SQL has been given to this statement yet: " + n);
				}
				open(Statement.class, (String) a[0]);
				for (Object[] s : settings) {
					call((Method) s[0], (Object[]) s[1]);
				}
			}
			if (withSql) {
				// The SQL argument is translated in a copy of the argument array before it reaches
				// the driver, just as prepared SQL is translated in open().
				a = a.clone();
				a[0] = sql((String) a[0]);
			}
			return call(m, a);
		}

		/**
		 * InvocationTargetException is unwrapped so that callers receive the driver's own
		 * SQLException instead of a reflection wrapper.
		 */
		private Object call(Method m, Object[] a) throws Throwable {
			try {
				return m.invoke(real, a);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	@Override
	public Statement createStatement() throws SQLException {
		return statement(Statement.class, null);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return statement(Statement.class, null, resultSetType, resultSetConcurrency);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return statement(Statement.class, null, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return statement(PreparedStatement.class, sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return statement(PreparedStatement.class, sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return statement(PreparedStatement.class, sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return statement(PreparedStatement.class, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * The column-array variants cannot pass through the int-only argument list of statement(), so
	 * they are prepared directly on the routed connection and then wrapped by keep().
	 */
	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		Connection cn = route(sql);
		try {
			return keep(cn, cn.prepareStatement(sql(sql), columnIndexes));
		} catch (SQLException | RuntimeException e) {
			DbUtil.close(cn);
			throw e;
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		Connection cn = route(sql);
		try {
			return keep(cn, cn.prepareStatement(sql(sql), columnNames));
		} catch (SQLException | RuntimeException e) {
			DbUtil.close(cn);
			throw e;
		}
	}

	/**
	 * Builds a handler around a statement that is already prepared, so closing the proxy still
	 * closes its routed connection.
	 */
	private PreparedStatement keep(Connection cn, PreparedStatement ps) {
		StatementHandler h = new StatementHandler(this, new int[0]);
		h.cn = cn;
		h.real = ps;
		return (PreparedStatement) Proxy.newProxyInstance(SelfConnection.class.getClassLoader(), new Class<?>[] { PreparedStatement.class }, h);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return statement(CallableStatement.class, sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return statement(CallableStatement.class, sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return statement(CallableStatement.class, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	/**
	 * Returns the translated SQL but opens no connection for it.
	 */
	@Override
	public String nativeSQL(String sql) {
		return sql(sql);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) {
	}

	@Override
	public boolean getAutoCommit() {
		return true;
	}

	@Override
	public void commit() {
	}

	@Override
	public void rollback() {
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		throw new SQLFeatureNotSupportedException("savepoints");
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		throw new SQLFeatureNotSupportedException("savepoints");
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		throw new SQLFeatureNotSupportedException("savepoints");
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw new SQLFeatureNotSupportedException("savepoints");
	}

	/**
	 * Does not close statements already handed out; each of them closes its own routed connection.
	 */
	@Override
	public synchronized void close() {
		closed = true;
		if (meta != null) {
			DbUtil.close(meta);
			meta = null;
		}
	}

	@Override
	public synchronized boolean isClosed() {
		return closed;
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return meta().getMetaData();
	}

	@Override
	public void setReadOnly(boolean readOnly) {
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public void setCatalog(String catalog) {
	}

	@Override
	public String getCatalog() throws SQLException {
		return meta().getCatalog();
	}

	@Override
	public void setTransactionIsolation(int level) {
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return meta().getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() {
		return null;
	}

	@Override
	public void clearWarnings() {
	}

	@Override
	public Map<String, Class<?>> getTypeMap() {
		return Collections.emptyMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) {
	}

	@Override
	public void setHoldability(int holdability) {
	}

	/**
	 * A fixed value; setHoldability is ignored.
	 */
	@Override
	public int getHoldability() {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	@Override
	public Clob createClob() throws SQLException {
		return meta().createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return meta().createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return meta().createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return meta().createSQLXML();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return meta().createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return meta().createStruct(typeName, attributes);
	}

	@Override
	public boolean isValid(int timeout) {
		// Reports only whether close() has been called; the timeout is not used and no connection
		// is checked.
		return !isClosed();
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
	}

	@Override
	public String getClientInfo(String name) {
		return null;
	}

	@Override
	public Properties getClientInfo() {
		return new Properties();
	}

	@Override
	public void setSchema(String schema) {
	}

	@Override
	public String getSchema() throws SQLException {
		return meta().getSchema();
	}

	@Override
	public void abort(Executor executor) {
		// Closes synchronously; the executor is not used.
		close();
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) {
	}

	@Override
	public int getNetworkTimeout() {
		return 0;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("not a wrapper of " + iface.getName());
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
