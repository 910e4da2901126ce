/*
 * Supplies the connector runtime with a context. The context hands out a new SelfConnection on
 * each request, declines transactions and accepts every table and operation. It writes diagnostics
 * to the class log, and its result-store and key methods throw UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.Returns;
import kd.isc.iscb.util.misc.Json;

public class SelfContext implements ConnectorContext {

	@Override
	public Connection getConnection() {
		// A fresh connection object is built on every call, and dispose leaves it untouched.
		return new SelfConnection();
	}

	@Override
	public void dispose(Connection cn) {
	}

	@Override
	public boolean supportsTransaction() {
		return false;
	}

	@Override
	public void logger(String message, Throwable error) {
		log.warn(message, error);
	}

	@Override
	public void logger(String command, String sql, Map<String, Object> params) {
		StringBuilder message = new StringBuilder();
		message.append("Command:").append(command).append("\r\n");
		// When sql is null the Sql line is omitted, so a command-only call logs just Command and
		// Params.
		if (sql != null) {
			message.append("Sql:").append(sql).append("\r\n");
		}
		message.append("Params:").append(Json.toString(params));
		log.info(message.toString());
	}

	@Override
	public boolean isValid(String table_name, ConnectorContext.Operation op) {
		return true;
	}

	@Override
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
