/*
 * Writes job-level and record-level results of data-migration jobs to storage. Job records are
 * updated at three points: at start with state R, at failure with X or F, and at normal end with a
 * state worked out from the counter. Each update copies the final counts and timestamps. For
 * import jobs it also saves one data-log row per target record, or one per failed batch, in
 * "isc_import_file_data_log". Each such row holds the job, trigger and schema ids, a short and a
 * full message, and the data as JSON. The row state comes from the record's "$action" key and any
 * error.
 */
package kd.isc.iscb.platform.core.dc.f;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.e.BizBatchException;
import kd.isc.iscb.platform.core.dc.f.i.ImportDataFileJob;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class DataFileJobLogger {
	private static final String ACTION = "$action";

	/**
	 * Setting state to R here is what lets the counter daemon's updates match this row.
	 */
	public static void saveStartLog(DynamicObject job, Counter counter) {
		job.set("total_count", counter.getTotalCount());
		job.set("state", "R");
		job.set("start_time", new Date());
		job.set("modifytime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { job });
	}
	
	public static void saveStartLogForImport(DynamicObject job, Counter counter, DataCopyConsumer consumer) {
		job.set("total_count", counter.getTotalCount());
		job.set("state", "R");
		job.set("start_time", new Date());
		job.set("modifytime", new Date());
		job.set("batch_size", consumer.getBatchSize());
		SaveServiceHelper.save(new DynamicObject[] { job });
	}

	/**
	 * The short message is cut to 150 characters for display and the full text is kept in
	 * message_tag; a TaskCancelException gives state X instead of F.
	 */
	public static void saveErrorLog(DynamicObject job, Throwable error, Counter counter) {
		String errorText = StringUtil.toString(error);
		job.set("message", StringUtil.trim(errorText, 150));
		job.set("message_tag", errorText);
		job.set("state", error instanceof TaskCancelException? "X" : "F");
		setFinalLogProperty(job, counter);
		SaveServiceHelper.save(new DynamicObject[]{job});
	}
	
	/**
	 * The import variant stores the error as a data-log row with no record attached instead of on
	 * the job record.
	 */
	public static void saveErrorLogForImport(ImportDataFileJob job, Throwable error, Counter counter) {
		job.getJob().set("state", error instanceof TaskCancelException? "X" : "F");
		setFinalLogProperty(job.getJob(), counter);
		SaveServiceHelper.save(new DynamicObject[]{job.getJob()});
		writeFailLog(null, job, error);
	}
	
	public static void saveSuccessLog(DynamicObject job, Counter counter) {
		 // Worked cases: total 10, success 7, ignored 3 gives S; total 10, failed 10 gives F;
		 // total 10, success 5, failed 5 gives P. A total of -1 gives F, and an all-zero counter
		 // gives S because the first test matches first.
		 if (counter.getTotalCount() == counter.getSuccessCount() 
				 || counter.getTotalCount() == counter.getSuccessCount() + counter.getIgnoredCount()) {
		        job.set("state", "S");
		 } else if (counter.getTotalCount() == counter.getFailedCount() 
				 || counter.getTotalCount() == counter.getFailedCount() + counter.getIgnoredCount()
				 || counter.getTotalCount() == -1) {
		    	job.set("state", "F");
		 } else {
		    	job.set("state", "P");
		 }
		 setFinalLogProperty(job, counter);
		 SaveServiceHelper.save(new DynamicObject[] { job });
	}
	
	private static void setFinalLogProperty(DynamicObject job, Counter counter) {
		job.set("total_count", counter.getTotalCount());
		job.set("ignored_count", counter.getIgnoredCount());
		job.set("success_count", counter.getSuccessCount());
		job.set("failed_count", counter.getFailedCount());
		// The direction is found from the job record's entity name, so the byte count follows the
		// same import/export rule as the counter daemon.
		DataFileAction action = DataFileAction.getActionByObj(job);
		job.set("deal_bytes", action == DataFileAction.IMPORT? counter.getLoadBytes() : counter.getReadBytes());
		job.set("modifytime", new Date());
		job.set("end_time", new Date());
	}
	/**
	 * 导入成功后写入日志
	 */
	public static void writeSuccessLog(Map<String, Object> tar, ImportDataFileJob job) {
		// A null record map writes no log at all.
		String action = tar == null ? null : D.s(tar.get(ACTION));
		if(tar == null){
			return;
		}
		String message = null;
		if (tar.containsKey("$error_message")) {
			// Removing the key keeps the error text out of the JSON saved with the record.
			message = D.s(tar.remove("$error_message"));
		}else{
			// Builds text such as "SAVE：1001", using the identity found by getIdentity.
			message = action + "：" + getIdentity(tar, job);
		}
		DynamicObject log = createCommonLog(tar, job, message, null);
		SaveServiceHelper.save(new DynamicObject[] { log });
	}
	
	/**
	 * 批量失败时记录整批数据和错误信息，状态为失败
	 */
	public static void writeBatchFailLog(Object data, ImportDataFileJob job, String message) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_import_file_data_log");
		log.set("id", IDService.get().genLongId());
		log.set("import_file_job", job.getJob().getPkValue());
		log.set("import_trigger", job.getTrigger().getPkValue());
		log.set("import_schema", job.getSchema().getPkValue());
		log.set("server", NetUtil.getServerId());
		log.set("created_time", new Date());
		log.set("modified_time", new Date());
		log.set("state", "F");
		if (message != null) {
			log.set("message", trim(message));
			log.set("message_tag", message);
		}
		writeDataToLog(data, log);
		SaveServiceHelper.save(new DynamicObject[] { log });
	}
	
	/**
	 * 明细数据写入失败日志
	 */
	public static void writeFailLog(Map<String, Object> tar, ImportDataFileJob job, Throwable err) {
		String action = tar == null ? null : D.s(tar.get(ACTION));;
		// Batch and handled exceptions write no row here. Otherwise a row is written when there is
		// an error, no record, or a record with an action; only a record with no action and no
		// error is skipped.
		if(!(err instanceof BizBatchException) 
				&& !(err instanceof HandledException)
				&& (err != null || tar == null || action != null)){
			String message = StringUtil.toString(err);
			DynamicObject log = createCommonLog(tar, job, message, err);
			SaveServiceHelper.save(new DynamicObject[]{log});
		}
	}
	
	/**
	 * Tries the target primary key, then "$id", then the judge fields joined together.
	 */
	private static Object getIdentity(Map<String, Object> tar, ImportDataFileJob job) {
		DataCopyConsumer consumer = job.getConsumer();
		Object id = tar.get(consumer.getTargetPrimaryKey());
		if (id == null) {
			id = tar.get("$id");
		}
		if (id != null) {
			return id;
		} else {
			return getJudgeFieldsValue(tar, (List<String>) consumer.getTargetJudgeFields().get("$"));
		}
	}
	
	/**
	 * Joins the values in field order with '|', so fields a and b holding 1 and null give
	 * "1|null"; the result is cut to 255 characters.
	 */
	private static String getJudgeFieldsValue(Map<String, Object> tar, List<String> judgeFields){
		StringBuilder sb = new StringBuilder();
		if(tar != null && judgeFields != null){
			for(int i =0;i<judgeFields.size();i++){
				if(i > 0){
					sb.append('|');
				}
				sb.append(tar.get(judgeFields.get(i)));
			}
			if(sb.length() > 255){
				return sb.substring(0, 255);
			}
		}
		
		return D.s(sb);
	}

	private static DynamicObject createCommonLog(Map<String, Object> tar, 
			ImportDataFileJob job, String message, Throwable err) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_import_file_data_log");
		log.set("id", IDService.get().genLongId());
		log.set("import_file_job", job.getJob().getPkValue());
		log.set("import_trigger", job.getTrigger().getPkValue());
		log.set("import_schema", job.getSchema().getPkValue());
		log.set("server", NetUtil.getServerId());
		log.set("created_time", new Date());
		log.set("modified_time", new Date());
		String action = tar == null ? null : D.s(tar.get(ACTION));
		String state = getLogState(tar, action, err);
		log.set("state", state);
		DataCopyConsumer consumer = job.getConsumer();
		log.set("judgefields", getJudgeFieldsValue(tar, (List<String>) consumer.getTargetJudgeFields().get("$")));
		if (message != null) {
			log.set("message", trim(message));
			log.set("message_tag", message);
		}
		writeDataToLog(tar, log);
		
		return log;
	}

	/**
	 * The data column gets compact JSON cut to 150 characters. data_tag gets pretty JSON with null
	 * fields kept, capped at 800000 characters only for lists.
	 */
	private static void writeDataToLog(Object data, DynamicObject log) {
		log.set("data", trim(JSON.toJSONString(data)));
		String json = JSON.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
		if(data instanceof List){
			log.set("data_tag", StringUtil.trim(json, 800000));
		}else{
			log.set("data_tag", json);
		}
	}

	private static String trim(String s) {
		// JSON of a null value is the text "null", which is stored as an empty string.
		if("null".equals(s)){
			return "";
		}
		return StringUtil.trim(s, 150);
	}
	
	private static String getLogState(Map<String, Object> tar, String action, Throwable err){
		//状态："N":忽略，"S":成功，"F":失败
		String state;
		// Any error text, a FAILED action or a thrown error gives F, even when the action says
		// otherwise; NOP gives N, and everything else, including no action, gives S.
		if(((tar != null && tar.containsKey("$error_message")) 
				|| SaveDataType.FAILED.name().equals(action)) || err != null){
			state = "F";
		}else if(SaveDataType.NOP.name().equals(action)){
			state = "N";
		}else{
			state = "S";
		}
		
		return state;
	}
}
