/*
 * saveLog persists logs carrying the payload that constructRequestData builds.
 */
package kd.isc.iscb.platform.core.connector.ischub.eventlog.builder;

import java.util.List;
import java.util.Map;

public interface EventLogBuilder {

	public List<Long> saveLog();

	public Map<String, Object> constructRequestData();

}
