/*
 * Re-runs one failed data-copy log entry. The log's execution, trigger and schema references are
 * reloaded by primary key and combined with the execution's parameter rows into a DataCopyParam.
 * The logged source record is then fed through a DataCopyRunner via an ExecutionLogReader. The
 * runner's collector turns a per-record error into an exception, so the retry stops at the first
 * failure; that error is written back to the same log and rethrown. On success the log is set to
 * state "S", its modify time is updated, and it is saved.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.misc.Json;

/**
 * 重做一条数据集成错误日志：按日志中的源数据重新翻译和写入。
 */
public class ExecutionLogRetry {

	private static final String ENTITY = "isc_data_copy_exec_log";

	public static void execute(String logId) {
		DynamicObject log = BusinessDataServiceHelper.loadSingle(D.l(logId), ENTITY);
		if (log == null) {
			throw new HandledException("日志（" + logId + "）不存在。", null);
		}
		execute(log);
	}

	@SuppressWarnings("unchecked")
	public static void execute(DynamicObject log) {
		// source_data_tag is preferred over source_data; the retry is refused only when both are
		// null.
		String json = D.s(log.get("source_data_tag"));
		if (json == null) {
			json = D.s(log.get("source_data"));
		}
		if (json == null) {
			throw new HandledException("日志没有源数据，不能重做。", null);
		}
		Map<String, Object> src = (Map<String, Object>) Json.toObject(json);
		DynamicObject execution = log.getDynamicObject("data_copy_execution");
		DynamicObject trigger = log.getDynamicObject("data_copy_trigger");
		DynamicObject schema = log.getDynamicObject("data_copy_schema");
		// A reference whose record no longer exists reloads as null, which the later checks treat
		// as absent.
		if (execution != null) {
			execution = BusinessDataServiceHelper.loadSingle(execution.getPkValue(), "isc_data_copy_execution");
		}
		if (schema != null) {
			schema = BusinessDataServiceHelper.loadSingle(schema.getPkValue(), "isc_data_copy");
		}
		if (trigger != null) {
			trigger = BusinessDataServiceHelper.loadSingle(trigger.getPkValue(), "isc_data_copy_trigger");
		}
		// Without a schema, the schema is taken from the cache by the trigger's data_copy_id, so
		// at least one of the two is required.
		if (schema == null && trigger == null) {
			throw new HandledException("日志没有集成方案，不能重做。", null);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		for (DynamicObject row : execution == null ? new ArrayList<DynamicObject>() : execution.getDynamicObjectCollection("params_entryentity")) {
			params.put(row.getString("params_name"), row.get("params_value"));
		}
		DataCopyParam param = new DataCopyParam(execution, trigger, schema != null ? schema
				: kd.isc.iscb.platform.core.cache.data.DataCopySchema.get(trigger.getLong("data_copy_id")), params, null, null, null);
		param.setResumeOnError();
		ExecutionLogReader reader = new ExecutionLogReader();
		reader.init(param, src);
		// A one-element array lets the anonymous collector hand its error to the code that runs
		// after run().
		final Throwable[] error = new Throwable[1];
		DataCopyRunner runner = new DataCopyRunner(param, new DataCopyRunner.Collector() {
			@Override
			public void collect(Map<String, Object> s, Map<String, Object> tar, SaveDataType action, Throwable err) {
				if (err != null) {
					error[0] = err;
					// 不再另记错误日志，由本日志记录
					throw new HandledException(err.getMessage(), err);
				}
			}
		}, reader, null);
		try {
			runner.run();
		} catch (HandledException e) {
			// A HandledException with no recorded error did not come from the collector and is
			// rethrown unchanged; one raised by the collector is swallowed here and handled below.
			if (error[0] == null) {
				throw e;
			}
		}
		if (error[0] != null) {
			DataCopyTask.updateLog(log, error[0]);
			throw new HandledException(error[0].getMessage(), error[0]);
		}
		log.set("state", "S");
		log.set("modify_time", new Date());
		// retry_count is incremented only when the log's entity type declares that property.
		if (log.getDataEntityType().getProperties().get("retry_count") != null) {
			log.set("retry_count", D.i(log.get("retry_count")) + 1);
		}
		OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[] { log }, OperateOption.create());
	}
}
