package kd.isc.iscb.util.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The event triggers of one ISC hub, sent as a whole (a bean, so it goes to JSON with its getters).
 */
public class BatchTriggerInfo {

	private final String iscHub;
	private List<EachTriggerInfo> triggers = new ArrayList<EachTriggerInfo>();

	public BatchTriggerInfo(String iscHub) {
		this.iscHub = iscHub;
	}

	public String getIscHub() {
		return iscHub;
	}

	public List<EachTriggerInfo> getTriggers() {
		return triggers;
	}

	public void setTriggers(List<EachTriggerInfo> triggers) {
		this.triggers = triggers;
	}
}
