/*
 * Adapts one JdbcConnectionWrapper to the ConnectorContext interface. Every caller gets the same
 * wrapped connection, transactions are reported as supported, every table and operation passes
 * isValid, and log calls go to a static logger. The result-store, returns and key methods throw
 * UnsupportedOperationException, so callers must not use them with this context.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.SelfContext;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.Returns;
import kd.isc.iscb.util.misc.Json;

public class JdbcContext implements ConnectorContext {

	private JdbcConnectionWrapper cn;

	public JdbcContext(JdbcConnectionWrapper cn) {
		this.cn = cn;
	}

	@Override
	public Connection getConnection() {
		return cn;
	}

	@Override
	public boolean supportsTransaction() {
		return true;
	}

	@Override
	public void dispose(Connection cn) {
		// Only checks that the connection handed back is the one this context wraps. It does not
		// close it, so closing stays with whoever created the wrapper.
		if (this.cn != cn) {
			throw new IllegalArgumentException("连接不匹配，应该是调用者搞错连接了！");
		}
	}

	@Override
	public void logger(String message, Throwable error) {
		log.warn(message, error);
	}

	@Override
	public void logger(String command, String sql, Map<String, Object> params) {
		// Builds one CRLF-separated entry from Command, then Sql only when non-null, then params
		// serialized by Json.toString, and logs it at info level.
		StringBuilder message = new StringBuilder();
		message.append("Command:").append(command).append("\r\n");
		if (sql != null) {
			message.append("Sql:").append(sql).append("\r\n");
		}
		message.append("Params:").append(Json.toString(params));
		log.info(message.toString());
	}

	@Override
	public boolean isValid(String table_name, Operation op) {
		return true;
	}

	public Returns createReturns(String command) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getResult(String id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeResult(String id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getKey() {
		throw new UnsupportedOperationException();
	}

	private static Log log = LogFactory.getLog(SelfContext.class);

}
