/*
 * Adapts a JDBC Connection to the platform's ConnectionWrapper contract and also exposes it as a
 * java.sql.Connection. Query, update, batch and count calls run ensureFluidControl and then go to
 * DbUtil on the held connection. Schema lookups such as tables, indexes, quoting and row limiting
 * go to the JdbcConnectionFactory, which is handed this wrapper. RuntimeExceptions from these
 * paths, and SQLExceptions from the transaction calls, pass through rewriteAndReturn before they
 * are thrown. Statements handed out are wrapped in dynamic proxies so their own exceptions are
 * rewritten too, and close releases the connection and leaves the wrapper unusable.
 */
package kd.isc.iscb.platform.core.connector;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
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
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.e.p.ViewUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.ReflectionUtil;

public final class JdbcConnectionWrapper extends ConnectionWrapper implements Connection {

	/**
	 * The driver connection that every call is forwarded to; it is set once in the constructor and
	 * cleared to null by close.
	 */
	private Connection impl;

	public JdbcConnectionWrapper(Connection impl, JdbcConnectionFactory factory, DynamicObject cfg) {
		super(factory, cfg);
		this.impl = impl;
	}

	/**
	 * The constructor passes a JdbcConnectionFactory to super, so this cast matches the factory
	 * that was supplied.
	 */
	public JdbcConnectionFactory getJdbcConnectionFactory() {
		return (JdbcConnectionFactory) getFactory();
	}

	/**
	 * Releases the driver connection through ConnectorUtil and drops the reference. Any later
	 * delegating call dereferences a null impl and fails with NullPointerException, so the wrapper
	 * must not be used after close.
	 */
	@Override
	public void close() {
		ConnectorUtil.close(impl);
		impl = null;
	}

	/**
	 * Asked of the factory on every call rather than cached; commit, rollback, setAutoCommit and
	 * getAutoCommit all branch on it.
	 */
	@Override
	public boolean supportsTransaction() {
		try {
			return getJdbcConnectionFactory().supportsTransaction();
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	/**
	 * Runs ensureFluidControl before touching the connection, then hands back the Statement
	 * alongside the ResultSet, so the caller holds both. The fixed 300 is passed straight to
	 * DbUtil, and any runtime failure is rethrown as whatever rewriteAndReturn yields.
	 */
	@Override
	public Pair<ResultSet, Statement> executeQuery2(String sql, List<Object> values,List<Integer> types){
		ensureFluidControl();
		try {
			return DbUtil.executeQuery2(impl, sql, values, types,300);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	/**
	 * Uses the same guard and the same fixed 300 as executeQuery2, but DbUtil returns the rows
	 * through an ObjectReader instead of a raw ResultSet.
	 */
	@Override
	public ObjectReader<DataRow> executeQuery(String sql, List<Object> values,List<Integer> types){
		ensureFluidControl();
		try {
			return DbUtil.executeQuery(impl, sql, values, types,300);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}
	
	/**
	 * Like the query methods, each write path calls ensureFluidControl first and funnels
	 * RuntimeExceptions through rewriteAndReturn; values and types are handed to DbUtil unchanged.
	 */
	@Override
	public int executeUpdate(String sql, List<Object> values, List<Integer> types) {
		ensureFluidControl();
		try {
			return DbUtil.executeUpdate(impl, sql, values, types);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	/**
	 * Takes one SQL text with many parameter lists; the int array returned is whatever
	 * DbUtil.executeBatch returns.
	 */
	@Override
	public int[] executeBatch(String sql, List<List<Object>> batch, List<Integer> types) {
		ensureFluidControl();
		try {
			return DbUtil.executeBatch(impl, sql, batch, types);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}
	
	@Override
	public long executeCount(String sql, List<Object> values,List<Integer> types) {
		ensureFluidControl();
		try {
			return DbUtil.executeCount(impl, sql, values, types);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}
	
	/**
	 * Asks the factory to rewrite sql with a limit of 0, which is the same call topSQL below makes
	 * with a caller-chosen limit, and passes that text to ViewUtil. Unlike the query methods, it
	 * skips ensureFluidControl.
	 */
	@Override
	public List<Map<String, Object>> getProperties(String sql) {
		try {
			String topSql = getJdbcConnectionFactory().topSQL(this, sql, 0);
			return ViewUtil.getProperties(impl, topSql);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	/**
	 * Metadata lookups pass this wrapper, not the raw connection, to the factory.
	 */
	@Override
	public Table getTable(String table_name) {
		try {
			return getJdbcConnectionFactory().getTable(this, table_name);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public Map<String, Index> getIndexInfo(String table_name) {
		try {
			return getJdbcConnectionFactory().getIndexInfo(this, table_name);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public Map<String, Object> getTableInfo(String table_name) {
		try {
			return getJdbcConnectionFactory().getTableInfo(this, table_name);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public char getQuot() {
		try {
			return getJdbcConnectionFactory().getQuot();
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public String topSQL(String sql, int limit) {
		try {
			return getJdbcConnectionFactory().topSQL(this, sql, limit);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	/**
	 * Nothing is returned, so any outcome of the classification can only come back through the
	 * lists passed in.
	 */
	@Override
	public void classify(Table table, List<Map<String, Object>> rows, List<Column> judgeFields, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		try {
			getJdbcConnectionFactory().classify(this, table, rows, judgeFields, for_insert, for_update);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	/**
	 * When the factory reports no transaction support, this throws UnsupportedOperationException
	 * (after rewriteAndReturn) without touching the connection. Driver SQLExceptions are wrapped
	 * as TRANS_COMMIT_FAILURE, and rollback and setAutoCommit follow the same pattern with their
	 * own error codes.
	 */
	@Override
	public final void commit() {
		if (supportsTransaction()) {
			try {
				impl.commit();
			} catch (SQLException e) {
				throw rewriteAndReturn(DatabaseError.TRANS_COMMIT_FAILURE.wrap(e));
			}
		} else {
			throw rewriteAndReturn(new UnsupportedOperationException());
		}
	}

	@Override
	public final void rollback() {
		if (supportsTransaction()) {
			try {
				impl.rollback();
			} catch (SQLException e) {
				throw rewriteAndReturn(DatabaseError.TRANS_ROLLBACK_FAILURE.wrap(e));
			}
		} else {
			throw rewriteAndReturn(new UnsupportedOperationException());
		}
	}

	/**
	 * Both rollback overloads map driver failures to TRANS_ROLLBACK_FAILURE.
	 */
	@Override
	public final void rollback(Savepoint savepoint) {
		if (supportsTransaction()) {
			try {
				impl.rollback(savepoint);
			} catch (SQLException e) {
				throw rewriteAndReturn(DatabaseError.TRANS_ROLLBACK_FAILURE.wrap(e));
			}
		} else {
			throw rewriteAndReturn(new UnsupportedOperationException());
		}
	}

	/**
	 * Fails without transaction support even when the request is to enable auto-commit, so callers
	 * must check supportsTransaction first.
	 */
	@Override
	public final void setAutoCommit(boolean autoCommit) {
		if (supportsTransaction()) {
			try {
				impl.setAutoCommit(autoCommit);
			} catch (SQLException e) {
				throw rewriteAndReturn(DatabaseError.TRANS_MODE_FAILURE.wrap(e));
			}
		} else {
			throw rewriteAndReturn(new UnsupportedOperationException());
		}
	}


	/**
	 * The one transaction method that does not fail without transaction support: it reports true
	 * instead of throwing. Driver errors go through D.e rather than a DatabaseError code.
	 */
	@Override
	public final boolean getAutoCommit() {
		if (supportsTransaction()) {
			try {
				return impl.getAutoCommit();
			} catch (SQLException e) {
				throw rewriteAndReturn(D.e(e));
			}
		} else {
			return true;
		}
	}

	/**
	 * From here on, most methods are plain pass-throughs with no guard, no proxy and no rewriting,
	 * so SQLExceptions reach the caller as the driver raised them.
	 */
	@Override
	public final Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return impl.createArrayOf(typeName, elements);
	}

	@Override
	public final void clearWarnings() throws SQLException {
		impl.clearWarnings();
	}

	@Override
	public final Blob createBlob() throws SQLException {
		return impl.createBlob();
	}

	@Override
	public final Clob createClob() throws SQLException {
		return impl.createClob();
	}

	@Override
	public final NClob createNClob() throws SQLException {
		return impl.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return impl.createSQLXML();
	}

	/**
	 * Statement factories run ensureFluidControl and return a proxy from wrap, so exceptions
	 * raised by the statement's own methods are rewritten too.
	 */
	@Override
	public final Statement createStatement() throws SQLException {
		ensureFluidControl();
		return wrap(impl.createStatement());
	}

	@Override
	public final Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		ensureFluidControl();
		return wrap(impl.createStatement(resultSetType, resultSetConcurrency));
	}

	@Override
	public final Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		ensureFluidControl();
		return wrap(impl.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public final Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return impl.createStruct(typeName, attributes);
	}

	@Override
	public final String getCatalog() throws SQLException {
		return impl.getCatalog();
	}

	@Override
	public final Properties getClientInfo() throws SQLException {
		return impl.getClientInfo();
	}

	@Override
	public final String getClientInfo(String name) throws SQLException {
		return impl.getClientInfo(name);
	}

	@Override
	public final int getHoldability() throws SQLException {
		return impl.getHoldability();
	}

	/**
	 * Returned unwrapped, so metadata calls bypass the rewriting that statements get.
	 */
	@Override
	public final DatabaseMetaData getMetaData() throws SQLException {
		return impl.getMetaData();
	}

	@Override
	public final int getTransactionIsolation() throws SQLException {
		return impl.getTransactionIsolation();
	}

	@Override
	public final Map<String, Class<?>> getTypeMap() throws SQLException {
		return impl.getTypeMap();
	}

	@Override
	public final SQLWarning getWarnings() throws SQLException {
		return impl.getWarnings();
	}

	@Override
	public final boolean isClosed() throws SQLException {
		return impl.isClosed();
	}

	@Override
	public final boolean isReadOnly() throws SQLException {
		return impl.isReadOnly();
	}

	@Override
	public final boolean isValid(int timeout) throws SQLException {
		return impl.isValid(timeout);
	}

	@Override
	public final String nativeSQL(String sql) throws SQLException {
		return impl.nativeSQL(sql);
	}

	@Override
	public final CallableStatement prepareCall(String sql) throws SQLException {
		ensureFluidControl();
		return wrap(impl.prepareCall(sql));
	}

	@Override
	public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		ensureFluidControl();
		return wrap(impl.prepareCall(sql, resultSetType, resultSetConcurrency));
	}

	@Override
	public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		ensureFluidControl();
		return wrap(impl.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public final PreparedStatement prepareStatement(String sql) throws SQLException {
		ensureFluidControl();
		return wrap(impl.prepareStatement(sql));
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		ensureFluidControl();
		return wrap(impl.prepareStatement(sql, autoGeneratedKeys));
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		ensureFluidControl();
		return wrap(impl.prepareStatement(sql, columnIndexes));
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		ensureFluidControl();
		return wrap(impl.prepareStatement(sql, columnNames));
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		ensureFluidControl();
		return wrap(impl.prepareStatement(sql, resultSetType, resultSetConcurrency));
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		ensureFluidControl();
		return wrap(impl.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public final void releaseSavepoint(Savepoint savepoint) throws SQLException {
		impl.releaseSavepoint(savepoint);
	}

	/**
	 * Always throws, whatever catalog is given, while getCatalog still reads through to the
	 * driver.
	 */
	@Override
	public final void setCatalog(String catalog) throws SQLException {
		throw new UnsupportedOperationException("Unsupported - catalog");
	}

	@Override
	public final void setClientInfo(Properties properties) throws SQLClientInfoException {
		impl.setClientInfo(properties);
	}

	@Override
	public final void setClientInfo(String name, String value) throws SQLClientInfoException {
		impl.setClientInfo(name, value);
	}

	@Override
	public final void setHoldability(int holdability) throws SQLException {
		impl.setHoldability(holdability);
	}

	@Override
	public final void setReadOnly(boolean readOnly) throws SQLException {
		impl.setReadOnly(readOnly);
	}

	@Override
	public final Savepoint setSavepoint() throws SQLException {
		return impl.setSavepoint();
	}

	@Override
	public final Savepoint setSavepoint(String name) throws SQLException {
		return impl.setSavepoint(name);
	}

	@Override
	public final void setTransactionIsolation(int level) throws SQLException {
		impl.setTransactionIsolation(level);
	}

	@Override
	public final void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		impl.setTypeMap(map);
	}

	/**
	 * Both answer for the driver connection, not for this wrapper.
	 */
	@Override
	public final boolean isWrapperFor(Class<?> iface) throws SQLException {
		return impl.isWrapperFor(iface);
	}

	@Override
	public final <T> T unwrap(Class<T> iface) throws SQLException {
		return impl.unwrap(iface);
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		impl.abort(executor);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return impl.getNetworkTimeout();
	}

	@Override
	public String getSchema() throws SQLException {
		return impl.getSchema();
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		impl.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		impl.setSchema(schema);
	}

	/**
	 * Returns null unchanged; otherwise builds a proxy over the interfaces
	 * ReflectionUtil.getInterfaces reports, using the object's own class loader. The parameter
	 * shadows the field, so proxied calls reach the statement, not the connection.
	 */
	private final <E> E wrap(final E impl) {
		if (impl == null) {
			return null;
		}
		Class<?>[] interfaces = ReflectionUtil.getInterfaces(impl);
		return (E) Proxy.newProxyInstance(impl.getClass().getClassLoader(), interfaces,
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// Each proxied call is forwarded reflectively to the wrapped statement.
						try {
							return method.invoke(impl, args);
						} catch (Exception e) {
							// Reflection wraps the real error; for example, a SQLException from
							// executeQuery arrives as an InvocationTargetException. The loop peels
							// off every such layer, including nested UndeclaredThrowableException,
							// so rewrite sees the SQLException and the caller receives it
							// directly.
							Throwable cause = e;
							while (cause instanceof InvocationTargetException || cause instanceof UndeclaredThrowableException) {
								cause = cause.getCause();
							}
							rewrite(cause);
							throw cause;
						}
					}
				});
	}

}
