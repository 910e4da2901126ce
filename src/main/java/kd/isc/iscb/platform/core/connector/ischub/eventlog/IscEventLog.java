/*
 * Creates, reads and updates records of the isc_res_evt_log entity. create builds an unsaved
 * record with a fresh id, state C and a JSON payload, and copies the chain fields from an
 * EventLogExtendInfo. getExtendInfo reads those fields back, so createOrUpdateExtendInfo can
 * extend the chain for the next event. update saves a new state and error, while resetFailedLog
 * changes a failed row directly with SQL.
 */
package kd.isc.iscb.platform.core.connector.ischub.eventlog;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class IscEventLog {
	private IscEventLog() {
	}

	public static final String ISC_RES_EVT_LOG = "isc_res_evt_log";
	public static final String EVT_SCHEMA_TYPE = "evt_schema_type";
	public static final String EVT_SCHEMA_ID = "evt_schema_id";
	public static final String ACTION = "action";
	public static final String TRIGGER_TYPE = "trigger_type";
	public static final String TRIGGER = "trigger";
	public static final String DATA_TAG = "data_tag";
	public static final String DATA = "data";
	public static final String CREATE_TIME = "create_time";
	public static final String MODIFIED_TIME = "modified_time";
	public static final String STATE = "state";
	public static final String SRC_DATA_TYPE = "src_data_type";
	public static final String SRC_DATA_ID = "src_data_id";
	public static final String ROOT_ID = "root_id";
	public static final String PRIOR_ID = "prior_id";
	public static final String TTL = "ttl";
	public static final String ERROR = "error";
	public static final String ERROR_TAG = "error_tag";
	public static final String EVENT_EXT_INFO = "$event_ext_info";

	public static final String ID = "id";

	public static DynamicObject create(String evt_schema_type, long evt_schema_id, String action,
			String trigger_type, long triggerId, Map<String, Object> data, EventLogExtendInfo extendInfo) {
		DynamicObject eventLog = BusinessDataServiceHelper.newDynamicObject(ISC_RES_EVT_LOG);
		// The id must be set before setExtendInfo runs, because that method reads it as the root
		// of a new chain.
		eventLog.set(ID, IDService.get().genLongId());
		eventLog.set(EVT_SCHEMA_TYPE, evt_schema_type);
		eventLog.set(EVT_SCHEMA_ID, evt_schema_id);
		eventLog.set(ACTION, action);
		eventLog.set(TRIGGER_TYPE, trigger_type);
		eventLog.set(TRIGGER, triggerId);
		setData(data, eventLog);
		setExtendInfo(extendInfo, eventLog);
		eventLog.set(CREATE_TIME, new Timestamp(System.currentTimeMillis()));
		eventLog.set(MODIFIED_TIME, new Timestamp(System.currentTimeMillis()));
		eventLog.set(STATE, "C");
		return eventLog;
	}

	private static void setData(Map<String, Object> data, DynamicObject eventLog) {
		String dataStr = Json.toString(data);
		// JSON longer than 500 characters goes to data_tag and shorter JSON to data, so a
		// 600-character payload fills only data_tag.
		if (dataStr.length() > 500) {
			eventLog.set(DATA_TAG, dataStr);
		} else {
			eventLog.set(DATA, dataStr);
		}
	}

	private static void setExtendInfo(EventLogExtendInfo extendInfo, DynamicObject eventLog) {
		// With null the chain columns stay unset.
		if (extendInfo != null) {
			eventLog.set(SRC_DATA_TYPE, extendInfo.getSrcDataType());
			eventLog.set(SRC_DATA_ID, extendInfo.getSrcDataId());
			// A new chain's info has root 0, so a log with id 900 gets root 900, and its
			// descendants carry 900 onward.
			long rootId = extendInfo.getRootId() > 0? extendInfo.getRootId(): eventLog.getLong(ID);
			eventLog.set(ROOT_ID, rootId);//1.扩展信息rootId为0代表发起端 2.引用该链的第一环节的id 3.第一环节rootId为当前环节id
			eventLog.set(PRIOR_ID, extendInfo.getPriorId());
			eventLog.set(TTL, extendInfo.getTtl());
		}
	}

	public static EventLogExtendInfo getExtendInfo(DynamicObject eventLog) {
		String srcDataType = D.s(eventLog.get(SRC_DATA_TYPE));
		long srcDataId = D.l(eventLog.get(SRC_DATA_ID));
		long rootId = D.l(eventLog.get(ROOT_ID));
		long priorId = D.l(eventLog.get(PRIOR_ID));
		long myId = D.l(eventLog.get(ID));	
		int ttl = D.i(eventLog.get(TTL));
		// Both values at zero mean the log was saved without extend info. A row that has a root
		// but a ttl of 0 makes the constructor throw.
		if (rootId == 0 && ttl == 0) {
			return null;
		}
		return new EventLogExtendInfo(srcDataType, srcDataId, myId, rootId, priorId, ttl);
	}

	/**
	 * Stamps modified_time and saves the record at once.
	 */
	public static void update(DynamicObject iscEventLog, String state, String error, String errorTag) {
		iscEventLog.set(MODIFIED_TIME, new Timestamp(System.currentTimeMillis()));
		iscEventLog.set(STATE, state);
		iscEventLog.set(ERROR, error);
		iscEventLog.set(ERROR_TAG, errorTag);
		SaveServiceHelper.save(new DynamicObject[] { iscEventLog });
	}
	
	public static boolean resetFailedLog(long id) {
		long now = System.currentTimeMillis();
		// Only rows still in state F move to R, so the method returns false when the id is absent
		// or the log has not failed.
		String sql = "UPDATE t_isc_res_evt_log SET fstate='R',fmodified_time=? WHERE fstate='F' and fid = ?";
		List<Object> params = Arrays.asList(new Timestamp(now), id);
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.BIGINT);
		return executeSql(sql, params, types);
	}
	
    private static boolean executeSql(String sql, List<Object> params, List<Integer> types)
	{
		// Returns true when at least one row changed; the connection is closed even if the update
		// throws.
		Connection cn = TX.getConnection("ISCB", false);
		try
		{ 
			int affacted = DbUtil.executeUpdate(cn, sql, params, types);
			return affacted >= 1;
		}
		finally
		{
			DbUtil.close(cn, true);
		}
	}

	/**
	 * With no incoming info, a chain starts at ttl 16. Otherwise the root is kept, prior_id takes
	 * the incoming log's id, myId stays 0 until the log is created, and ttl drops by one: 5
	 * becomes 4, and 1 becomes 0, which throws.
	 */
	public static EventLogExtendInfo createOrUpdateExtendInfo(EventLogExtendInfo extendInfo, DynamicObject srcObject) {
		if (extendInfo == null) {
			return new EventLogExtendInfo(srcObject.getDataEntityType().getName(), D.l(srcObject.getPkValue()));
		}
		//prior_id指向直接发起者
		return new EventLogExtendInfo(srcObject.getDataEntityType().getName(), D.l(srcObject.getPkValue()), 0L, extendInfo.getRootId(), extendInfo.getMyId(), extendInfo.getTtl() - 1);
	}
}
