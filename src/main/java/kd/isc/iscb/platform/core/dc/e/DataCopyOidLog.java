/*
 * Writes two rows to isc_bill_log_relation after one record is copied: one for the source record
 * with role "1" and one for the target record with role "2". Both rows share the status, log,
 * schema, trigger and task keys. The status comes from the "$action" value in the target map, and
 * if that value is absent nothing is written. Each row also stores a display number taken from the
 * record and a hashed vid built from the connection config key, the upper-cased table name and the
 * record id.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.Murmur;

public class DataCopyOidLog {

	public static void saveLog(DataCopyParam param, Map<String, Object> src, Map<String, Object> tar, DynamicObject log) {
		String status = getStatus(tar);
		// With no "$action" in the target map the outcome of the save is unknown, so neither side
		// gets a row.
		if (status == null) {
			return;
		}
		Object log_id = getLogId(log);

		Object schema = param.getSchema().getPkValue();
		Object trigger = getTriggerId(param);

		Object task = getTaskId(param);

		String spk = param.getSourcePrimaryKey();
		ConnectionWrapper scn = param.getSourceConnection();
		String stable = param.getSourceTableName();
		saveLog(src, stable, spk, scn, "1", status, log_id, schema, trigger, task);

		String tpk = param.getTargetPrimaryKey();
		ConnectionWrapper tcn = param.getTargetConnection();
		String ttable = param.getTargetTableName();
		saveLog(tar, ttable, tpk, tcn, "2", status, log_id, schema, trigger, task);

	}

	private static void saveLog(Map<String, Object> data, String table_name, String pk, ConnectionWrapper cn, String role, String status, Object log_id, Object schema, Object trigger, Object task) {
		// A side without a table name or primary-key value is skipped on its own, so the other
		// side may still be logged.
		if (table_name == null) {
			return;
		}

		String oid = D.s(data.get(pk));
		if (oid == null) {
			return;
		}

		// The name is stored upper-cased, and generateVirtualOID upper-cases again, so the stored
		// table_name always matches the text that was hashed into vid.
		table_name = table_name.toUpperCase();
		String number = getNumber(data);

		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_bill_log_relation");
		// The connection config's primary key identifies the system, so the same table and id
		// under two connections give different vid values.
		long system = D.l(cn.getConfig().getPkValue());
		String vid = generateVirtualOID(system, table_name, oid);
		log.set("vid", vid);
		log.set("system", system);
		log.set("table_name", table_name);
		log.set("time", new Timestamp(System.currentTimeMillis()));
		log.set("oid", oid);
		log.set("number", number);
		log.set("role", role);
		log.set("status", status);
		log.set("log", log_id);
		log.set("schema", schema);
		log.set("trigger", trigger);
		log.set("task", task);
		SaveServiceHelper.save(new DynamicObject[] { log });
	}

	public static String generateVirtualOID(long system, String table_name, String oid) {
		return Murmur.calc32(system, table_name.toUpperCase(), oid);
	}

	/**
	 * The fields are tried in this order, and the first one whose value converts to a non-null
	 * string wins, so "number" beats "name" when both are present.
	 */
	private final static String[] number_fields = new String[] { "number", "fnumber", "FNumber", "FBillNo", "code", "fcode", "billno", "fbillno", "name", "fname", "Name", "FName", "label", "flabel" };

	private static String getNumber(Map<String, Object> data) {
		for (String field : number_fields) {
			String number = D.s(data.get(field));
			if (number != null) {
				// The value is passed through StringUtil.trim with a limit of 50 before it is
				// stored.
				return StringUtil.trim(number, 50);
			}
		}
		return null;
	}

	private static Object getTaskId(DataCopyParam param) {
		DynamicObject execution = param.getExecution();
		return execution == null ? null : execution.getPkValue();
	}

	private static Object getTriggerId(DataCopyParam param) {
		DynamicObject trigger = param.getTrigger();
		return trigger == null ? null : trigger.getPkValue();
	}

	private static Object getLogId(DynamicObject log) {
		if (log != null) {
			return log.getPkValue();
		}
		return null;
	}

	/**
	 * FAILED gives "0", NOP gives "5", and every other action, such as INSERT, UPDATE or DELETE,
	 * gives "9".
	 */
	private static String getStatus(Map<String, Object> tar) {
		SaveDataType action = (SaveDataType) tar.get("$action");
		if (action == null) {
			return null;
		}
		switch (action) {
		case FAILED:
			return "0"; // 失败
		case NOP:
			return "5"; // 无操作，请注意这个状态
		default:
			return "9";
		}
	}
}
