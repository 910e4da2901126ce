/*
 * Holds the chain data of a hub event log: the source record type and id, this log's id, the
 * chain's root and prior log ids, and how many more hops are allowed. toMap and the map
 * constructor use the log column keys, so the data can be passed through a map.
 */
package kd.isc.iscb.platform.core.connector.ischub.eventlog;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class EventLogExtendInfo {
	/**
	 * Hop budget for a new chain; each downstream link gets one less.
	 */
	private static final int DEFAULT_TTL = 16;
	
	private String srcDataType;
	private long srcDataId;
	private long priorId;
	private long rootId;
	private long myId;
	private int ttl;  //剩余允许的事件调用链层数
	
	/**
	 * Starts a new chain with all ids at 0; a root of 0 makes IscEventLog use the new log's own id
	 * as the root.
	 */
	public EventLogExtendInfo(String srcDataType, long srcDataId) {
		this.srcDataType = srcDataType;
		this.srcDataId = srcDataId;
		this.priorId = 0;
		this.rootId = 0;
		this.myId = 0;
		this.ttl = DEFAULT_TTL;
	}
	
	public EventLogExtendInfo(String srcDataType, long srcDataId, long myId, long rootId, long priorId, int ttl) {
		// A chain started at 16 reaches 0 on its 17th link and fails here.
		if (ttl <= 0) {
			throw new IscBizException("请检查Hub事件链是否存在环，已超出最大允许事件调用链长度:" + DEFAULT_TTL);
		}
		this.srcDataType = srcDataType;
		this.srcDataId = srcDataId;
		this.myId = myId;
		this.rootId = rootId;
		this.priorId = priorId;
		this.ttl = ttl;
	}
	
	public EventLogExtendInfo(Map<String, Object> map) {
		this.srcDataType = D.s(map.get("src_data_type"));
		this.srcDataId = D.l(map.get("src_data_id"));
		this.priorId = D.l(map.get("prior_id"));
		this.rootId = D.l(map.get("root_id"));
		this.myId = D.l(map.get("id"));	
		this.ttl = D.i(map.get("ttl"));
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>(8);
		map.put("src_data_type", srcDataType);
		map.put("src_data_id", srcDataId);
		map.put("prior_id", priorId);
		map.put("root_id", rootId);
		map.put("id", myId);
		map.put("ttl", ttl);
		return map;
	}

	public String getSrcDataType() {
		return srcDataType;
	}

	public long getSrcDataId() {
		return srcDataId;
	}

	public long getPriorId() {
		return priorId;
	}

	public long getRootId() {
		return rootId;
	}

	public int getTtl() {
		return ttl;
	}

	public long getMyId() {
		return myId;
	}

}
