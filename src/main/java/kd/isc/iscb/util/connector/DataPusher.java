package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.util.Collection;
import java.util.Map;

/** Hands the captured event data of a trigger to its handler. */
public interface DataPusher {

	void push(Connection cn, String iscHub, String triggerType, String triggerId, Collection<Map<String, Object>> values);
}
