/*
 * Holds one workflow process instance record (ids, title, bill id, state and start and end times)
 * and exposes it as a read-only Map. Instances are built either from explicit values or from a map
 * keyed by the field names, and toList and toMapList convert whole lists in either direction. Map
 * reads are served from an unmodifiable LinkedHashMap built lazily from the fields on first use.
 * Every mutating Map method throws UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.connector;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.util.dt.D;

public class WorkflowInfo implements Map<String, Object> {

	private String procInstId;
	// 流程名
	private String procInstTitle;
	private String billObjId;
	private State state;
	private Timestamp startedTime;
	private Timestamp endTime;
	// 流程模板id
	private String procDefId;

	/**
	 * Lazily built view for the Map methods, and volatile so that a view built by one thread is
	 * visible to others. Two threads may both build it, which only wastes work, because the fields
	 * are assigned only in the constructors.
	 */
	private transient volatile Map<String, Object> map;

	public WorkflowInfo(String procInstId, String procInstTitle, State state, String billObjId,
						Timestamp startedTime, Timestamp endTime, String procDefId) {
		this.procInstId = procInstId;
		this.procInstTitle = procInstTitle;
		this.billObjId = billObjId;
		this.procDefId = procDefId;
		this.state = state;
		this.startedTime = startedTime;
		this.endTime = endTime;
	}

	/**
	 * Expects the keys that toMap writes. state must be the name of a State constant, so a missing
	 * state makes valueOf throw NullPointerException and an unknown one IllegalArgumentException;
	 * the time values go through D.t.
	 */
	public WorkflowInfo(Map<String, Object> map) {
		this.procInstId = (String) map.get("procInstId");
		this.procInstTitle = (String) map.get("procInstTitle");
		this.billObjId = (String) map.get("billObjId");
		this.procDefId = (String) map.get("procDefId");
		this.state = State.valueOf((String) map.get("state"));
		this.startedTime = D.t(map.get("startedTime"));
		this.endTime = D.t(map.get("endTime"));
	}

	/**
	 * Keys appear in insertion order, and all seven are always present even when their values are
	 * null. That is why size is 7 and isEmpty can return false, and state.name() requires a
	 * non-null state.
	 */
	private Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>(8);
		map.put("procInstId", procInstId);
		map.put("procInstTitle", procInstTitle);
		map.put("billObjId", billObjId);
		map.put("procDefId", procDefId);
		map.put("state", state.name());
		map.put("startedTime", startedTime);
		map.put("endTime", endTime);
		return map;
	}

	private Map<String, Object> getMap() {
		Map<String, Object> map = this.map;
		if (map == null) {
			this.map = map = Collections.unmodifiableMap(toMap());
		}
		return map;
	}

	/**
	 * Builds a fresh map on each call rather than using the cached view.
	 */
	@Override
	public String toString() {
		return toMap().toString();
	}

	public String getProcInstId() {
		return procInstId;
	}

	public String getProcInstTitle() {
		return procInstTitle;
	}

	public String getBillObjId() {
		return billObjId;
	}

	public State getState() {
		return state;
	}

	public Timestamp getStartedTime() {
		return startedTime;
	}

	public Timestamp getEndTime() {
		return endTime;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public static List<WorkflowInfo> toList(List<Map<String, Object>> list) {
		List<WorkflowInfo> result = new ArrayList<WorkflowInfo>(list.size());
		for (Map<String, Object> map : list) {
			result.add(new WorkflowInfo(map));
		}
		return result;
	}

	public static List<Map<String, Object>> toMapList(List<WorkflowInfo> list) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(list.size());
		for (WorkflowInfo i : list) {
			result.add(i.toMap());
		}
		return result;
	}

	/**
	 * Stored in maps by name() and read back by valueOf, so renaming a constant, Termimated
	 * included, breaks reading maps written earlier.
	 */
	public enum State {

		Created,

		Running,

		Suspended,

		Completed,

		Termimated

	}

	@Override
	public int size() {
		return getMap().size();
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean containsKey(Object key) {
		return getMap().containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return getMap().containsValue(value);
	}

	@Override
	public Object get(Object key) {
		return getMap().get(key);
	}

	@Override
	public Object put(String key, Object value) {
		throw new UnsupportedOperationException("WorkflowInfo is readonly.");
	}

	@Override
	public Object remove(Object key) {
		throw new UnsupportedOperationException("WorkflowInfo is readonly.");
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		throw new UnsupportedOperationException("WorkflowInfo is readonly.");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("WorkflowInfo is readonly.");
	}

	@Override
	public Set<String> keySet() {
		return getMap().keySet();
	}

	@Override
	public Collection<Object> values() {
		return getMap().values();
	}

	@Override
	public Set<java.util.Map.Entry<String, Object>> entrySet() {
		return getMap().entrySet();
	}

}
