package kd.isc.iscb.util.connector.server;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.Response;

/** A user class that saves a target record itself (named in a data copy schema). */
public interface TargetDataHandler {

	Response exec(ConnectorContext ctx, Map<String, Object> data, Map<String, List<String>> judgeFields, String proxyUser);
}
