/*
 * Holds one binding's trigger type, trigger id and required-field map; HubEventBindingCache builds
 * these from binding rows, and EventUtil passes lists of them to the event log builders.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.util.Map;

/**
 * 事件请求
 */
public class EventRequest {
	private String triggerType;
	private long triggerId;
	/**
	 * Parsed from the binding's JSON and kept as the reference given to the constructor.
	 */
	private Map<String, Object> requiredFields;
	
	public EventRequest(String triggerType, long triggerId, Map<String, Object> requiredFields) {
		this.triggerType = triggerType;
		this.triggerId = triggerId;
		this.requiredFields = requiredFields;
	}
	
	public String getTriggerType() {
		return triggerType;
	}

	public long getTriggerId() {
		return triggerId;
	}

	public Map<String, Object> getRequiredFields() {
		return requiredFields;
	}

	@Override
	public String toString() {
		return "EventRequest{" +
				"triggerType='" + triggerType + '\'' +
				", triggerId=" + triggerId +
				", requiredFields=" + requiredFields +
				'}';
	}
}
