/*
 * Starts and runs reference-data synchronization for a base schema and keeps the isc_sync_data_log
 * progress record. startSynData and createSynJob both validate the schema with beforeSubmit first;
 * the first submits a SyncDataJob to JobEngine, and the second returns the job for the caller to
 * schedule. executeSyncData picks a synchronizer by the metadata type TABLE, ENTITY or ENUM and
 * runs it with a progress cache. Each log helper saves the log as soon as it is called.
 */
package kd.isc.iscb.platform.core.syndata;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 同步数据工具类
 */
public class SynDataUtil {

	private static final String FIELD_CREATE_TIME = "create_time";
	
	private static final String FIELD_TOTAL_COUNT = "total_count";

	private static final String FIELD_MODIFY_TIME = "modify_time";
	
	private static final String FIELD_EXEC_COUNT = "exec_count";
	
	private static final String ENTITY_ISC_BASE_SCHEMA = "isc_base_schema";

	/**
	 * Loads the base schema only to get its number for the job title.
	 */
	public static void startSynData(long id) {

		DynamicObject baseSchema = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_BASE_SCHEMA);

		String number = baseSchema.getString("number");

		startSynData(id, number);

	}

	public static void startSynData(long id, String number) {

		// Runs outside the try, so a KDBizException from validation reaches the caller unwrapped,
		// while failures during submission are rethrown through D.e.
		beforeSubmit(id);

		try {

			String title = "参照数据方案：" + number;
			
			JobEngine.submit(new SyncDataJob(id, title));

		} catch (Exception e) {
			
			throw D.e(e);
		}

	}

	/**
	 * 同步参照数据
	 * 
	 * @param id
	 *            参照数据方案ID
	 */
	public static Job createSynJob(long id, String number) {
		
		beforeSubmit(id);

		String title = "参照数据方案：" + number;
		
		return new SyncDataJob(id, title);
	}

	/**
	 * Non-ENUM schemas must have both number_field and name_field; ENUM schemas skip this check. A
	 * missing base schema or metadata schema makes the loads fail before any check.
	 */
	public static void beforeSubmit(long id) {
		
		DynamicObject baseSchema = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_BASE_SCHEMA, "id,number,number_field,name_field,data_schema");
		
		DynamicObject metaSchema = BusinessDataServiceHelper.loadSingle(baseSchema.get("data_schema_id"), "isc_metadata_schema", "id,type");

		if (!"ENUM".equals(metaSchema.getString("type"))) {
			if(StringUtil.isEmpty(baseSchema.getString("number_field")) || StringUtil.isEmpty(baseSchema.getString("name_field"))) {
				throw new KDBizException("参照数据方案" + "(number = " + baseSchema.getString("number") + ")" 
						+  "编码字段或名称字段未填写。");
			}
		}

	}

	public static void executeSyncData(long id, ProgressCache progress) {
		
		DynamicObject baseSchema = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_BASE_SCHEMA);
		
		long dataSchemaId = baseSchema.getLong("data_schema_id");
		
		DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(dataSchemaId, "isc_metadata_schema");
		
		String type = dataSchema.getString("type");

		AbstractSynData synData = getSynData(type, baseSchema);
		
		synData.invoke(progress);
		
	}

	/**
	 * Any type other than the three listed throws IscBizException, including null.
	 */
	public static AbstractSynData getSynData(String type, DynamicObject baseSchema) {
		
		if ("TABLE".equals(type)) {
			
			return new TableSynData(baseSchema);
			
		} else if ("ENTITY".equals(type)) {
			
			return new EntitySynData(baseSchema);
			
		} else if ("ENUM".equals(type)) {
			
			return new EnumSynData(baseSchema);
			
		} else {
			
			throw new IscBizException("不支持的元数据类型,type : " + type);
			
		}
		
	}

	/**
	 * Same dispatch as getSynData, but passes false as the second constructor argument.
	 */
	public static AbstractSynData getSynDataWithoutLog(String type, DynamicObject baseSchema) {
		
		if ("TABLE".equals(type)) {
			
			return new TableSynData(baseSchema, false);
			
		} else if ("ENTITY".equals(type)) {
			
			return new EntitySynData(baseSchema, false);
			
		} else if ("ENUM".equals(type)) {
			
			return new EnumSynData(baseSchema, false);
			
		} else {
			
			throw new IscBizException("不支持的元数据类型,type : " + type);
			
		}
		
	}

	/**
	 * The type string decides which reference receives the id; any other value leaves both unset.
	 * Both counts start at -1 until updateTotalCount writes real values.
	 */
	public static DynamicObject initLog(long id, String type) {
		
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_sync_data_log");
		
		if(ENTITY_ISC_BASE_SCHEMA.equals(type)) {
			log.set("base_schema_id", id);
		}else if("mapping_rule".equals(type)) {
			log.set("mapping_rule_id", id);
		}
		
		log.set("status", "0");
		
		log.set(FIELD_TOTAL_COUNT, -1);
		
		log.set(FIELD_EXEC_COUNT, -1);
		
		log.set(FIELD_CREATE_TIME, new Timestamp(System.currentTimeMillis()));
		
		log.set(FIELD_MODIFY_TIME, new Timestamp(System.currentTimeMillis()));
		
		SaveServiceHelper.save(new DynamicObject[] {log});
		
		return log;
	}

	public static void updateStatus(DynamicObject log, String status) {
		
		log.set("status", status);
		
		log.set(FIELD_MODIFY_TIME, new Timestamp(System.currentTimeMillis()));
		
		SaveServiceHelper.save(new DynamicObject[] {log});
	}

	/**
	 * autoMapData calls this once with the source count and zero, then calls updateExecCount
	 * during its loop.
	 */
	public static void updateTotalCount(DynamicObject log, long totalCount, long execCount) {
		
		log.set(FIELD_TOTAL_COUNT, totalCount);
		
		log.set(FIELD_EXEC_COUNT, execCount);
		
		log.set(FIELD_MODIFY_TIME, new Timestamp(System.currentTimeMillis()));
		
		SaveServiceHelper.save(new DynamicObject[] {log});
		
	}
	
	/**
	 * Each call saves the log; autoMapData throttles its calls to about one every five seconds.
	 */
	public static void updateExecCount(DynamicObject log, long execCount) {
		
		log.set(FIELD_EXEC_COUNT, execCount);
		
		log.set(FIELD_MODIFY_TIME, new Timestamp(System.currentTimeMillis()));
		
		SaveServiceHelper.save(new DynamicObject[] {log});
		
	}

}
