package kd.isc.iscb.util.connector.server;

import java.sql.Connection;
import java.util.Map;

/** What a connector's server side (data handlers, callbacks) gets from the system it runs in. */
public interface ConnectorContext {

	enum Operation {
		QUERY, INSERT, UPDATE, DELETE, CALL
	}

	Connection getConnection();

	void dispose(Connection cn);

	boolean supportsTransaction();

	void logger(String message, Throwable error);

	void logger(String command, String sql, Map<String, Object> params);

	/** whether the operation on the table is allowed */
	boolean isValid(String tableName, Operation op);

	Returns createReturns(String command);

	Object getResult(String id);

	void removeResult(String id);

	String getKey();
}
