/*
 * Writes API call logs to the database. A new log record is saved through the platform save
 * service. When the call finishes, its outcome is written back with a direct SQL UPDATE keyed on
 * the record's id. saveLog must therefore run before updateLog, because an UPDATE on an id with no
 * row changes nothing.
 */
package kd.isc.iscb.platform.core.apic;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class DefaultLogService implements ApiLogService {

	public static final DefaultLogService INSTANCE = new DefaultLogService();

	public void saveLog(DynamicObject log) {
		SaveServiceHelper.save(new DynamicObject[] { log });
	}

	public void updateLog(DynamicObject log, Object result, DynamicObject apiObj) {
		// The five placeholders are bound in this order: short result, full result text, end time,
		// state flag and record id.
		String sql = "UPDATE t_iscb_apic_log SET fresult=?,fresult_tag=?,fend_time=?,fstate=? WHERE fid=?";
		List<Object> values = new ArrayList<Object>(5);
		List<Integer> types = new ArrayList<Integer>(5);
		prepareParams(result, values, types, log, apiObj);
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Fills values and types in parallel, one entry per SQL placeholder, so both lists must keep
	 * the same order as the statement.
	 */
	private void prepareParams(Object result, List<Object> values, List<Integer> types, DynamicObject log, DynamicObject apiObj) {
		// Only a Throwable counts as failure; any other result, null included, is logged as
		// success with state S.
		boolean failed = result instanceof Throwable;
		String s = failed ? StringUtil.toString((Throwable) result) : Json.toString(result);
		if (failed) {
			// On failure the short column takes the error text trimmed to 50.
			values.add(StringUtil.trim(s, 50));
		} else {
			// On success the short column holds a digest taken from the JSON text, using the API
			// record's out_digest setting.
			values.add(MQUtil.parseMsgDigest(s, D.s(apiObj.get("out_digest"))));
		}
		types.add(Types.VARCHAR);
		// The full text is trimmed to the configured log size, which is 8000 unless overridden.
		values.add(StringUtil.trim(s, IscApiSetting.getApiLogParamSize()));
		types.add(Types.VARCHAR);
		values.add(new Timestamp(System.currentTimeMillis()));
		types.add(Types.TIMESTAMP);
		values.add(failed ? "F" : "S");
		types.add(Types.VARCHAR);
		// The record id binds the WHERE fid condition, so the id must already be set on the saved
		// log.
		values.add(log.getLong("id"));
		types.add(Types.BIGINT);
	}

	/**
	 * Private constructor, so INSTANCE is the only instance.
	 */
	private DefaultLogService() {
	}
}
