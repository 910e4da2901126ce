/*
 * Contract for a connector service: first describe its schema list, then invoke it with
 * parameters.
 */
package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import java.util.List;
import java.util.Map;

public interface ServiceEvent {
	public List<Map<String, Object>> getServiceInfo();
	
	public Object invokeEvent(Map<String, Object> params);
}
