package kd.isc.iscb.util.bean;

import kd.isc.iscb.util.connector.EventBindingUtil;

/**
 * One event trigger bound to a connection: its id, type, entity, events (comma-separated) and the
 * required fields (JSON). A bean, so it goes to JSON with its getters.
 */
public class EachTriggerInfo {

	private long triggerId;
	private EventBindingUtil.TriggerType triggerType;
	private String entity;
	private String events;
	private String requires;

	public Object getTriggerId() {
		return triggerId;
	}

	public void setTriggerId(long triggerId) {
		this.triggerId = triggerId;
	}

	public EventBindingUtil.TriggerType getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(EventBindingUtil.TriggerType triggerType) {
		this.triggerType = triggerType;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getEvents() {
		return events;
	}

	public void setEvents(String events) {
		this.events = events;
	}

	public String getRequires() {
		return requires;
	}

	public void setRequires(String requires) {
		this.requires = requires;
	}
}
