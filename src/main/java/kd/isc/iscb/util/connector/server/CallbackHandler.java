package kd.isc.iscb.util.connector.server;

import java.util.Map;

/** A user class told the result of a data copy (named in a data copy schema). */
public interface CallbackHandler {

	void handle(ConnectorContext ctx, Map<String, Object> response);
}
