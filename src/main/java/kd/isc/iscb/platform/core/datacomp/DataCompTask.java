/*
 * Creates and finishes the run records of a data comparison scheme in isc_data_comp_exe. create or
 * createExecution builds a record, copies the scheme's parameter and filter rows into it and saves
 * it. start then hands the record's id to JobEngine as a DataCompThread. When a run ends,
 * setSuccess or setFailed write the Counter totals and a final state chosen by refreshCounter, and
 * setSuccess may then trigger data compensation. saveErrorLog writes detail rows, each linked to
 * the run by its execution id.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.param.DataCompParam;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.platform.core.datacomp.util.CompensateUtil;
import kd.isc.iscb.platform.core.datacomp.util.ResultType;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompTask extends AbstractTask {


	private static final String DATA_SCOPE = "data_scope";
	private static final String TAR_NO_SYN_COUNT = "tar_no_syn_count";
	private static final String TAR_NO_EXIST_COUNT = "tar_no_exist_count";
	private static final String SOURCE_COUNT = "source_count";
	private static final String STATE_RUNNING = "R";
	private static final String SQL_EQUALS = "=";
	private static final String STATE = "state";
	private static final String PARAMS_ENTRYENTITY = "params_entryentity";
	private static final String PARAM_TYPE = "param_type";
	private static final String PARAM_TITLE = "param_title";
	private static final String PARAM_NAME = "param_name";
	private static final String STRATEGY = "strategy";
	private static final String DATA_COMP = "data_comp";
	private static final String ID = "id";
	private static final String ENTITY_ISC_DATA_COMP_EXE = "isc_data_comp_exe";
	private static final String NUMBER = "number";
	/**
	 * Messages longer than this many characters are also kept in full in message_tag by
	 * saveErrorLog.
	 */
	private static final int MAX_LENGTH = 290;


	/**
	 * Returns null without creating anything only when no parameter map is given and a record of
	 * this scheme is already in state R. A call with params always creates a new record.
	 */
	public static DynamicObject create(DynamicObject dataCompExe, Map<String, Object> params, InitType type) {
		/**
		 * 运行状态的执行方案不创建新的方案
		 */
		if (params == null && findRunningExecutions(dataCompExe) != null) {
			logger.warn("datacomp is running. number=" + dataCompExe.get(NUMBER));
			return null;
		}

		DynamicObject exection = createExe(dataCompExe, params, type);

		return exection;
	}


	public static DynamicObject createExe(DynamicObject dataCompExe, Map<String, Object> params, InitType type) {
		// 初始化参数
		DynamicObject exe = createDataCompExecution(dataCompExe, params, type);

		String emsg = "execution is created. number=" + exe.get(NUMBER) + ", id=" + exe.getPkValue()
				+ ", dataComp =" + dataCompExe.get(NUMBER);
		logger.info(emsg);

		return exe;
	}

	/**
	 * The new record starts in state C, with a source count of 0 and -1 for both target counts.
	 * The save result goes through CommonUtil.check before the record is returned.
	 */
	private static DynamicObject createDataCompExecution(DynamicObject dataCompExe, Map<String, Object> params, InitType type) {
		// 初始化参数
		DynamicObject exe = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_DATA_COMP_EXE);
		String strategy = dataCompExe.getString(STRATEGY);
		exe.set("id", newId());
		exe.set(NUMBER, generateExecutionNumber(dataCompExe));
		exe.set(DATA_COMP, dataCompExe);
		exe.set(STRATEGY, strategy);
		exe.set(STATE, "C");
		exe.set(SOURCE_COUNT, 0);
		exe.set(TAR_NO_EXIST_COUNT, -1);
		exe.set(TAR_NO_SYN_COUNT, -1);
		exe.set("creator", RequestContext.get().getUserId());
		exe.set("createtime", new Timestamp(System.currentTimeMillis()));
		exe.set(PARAMS_ENTRYENTITY, createParams(dataCompExe, exe, params));

		exe.set(DATA_SCOPE, createFilterParams(dataCompExe, exe, params));
		CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_ISC_DATA_COMP_EXE, new DynamicObject[]{exe}, OperateOption.create()));

		return exe;
	}

	private static long newId() {
		return IDService.get().genLongId(RequestContext.get().getTenantId(), ENTITY_ISC_DATA_COMP_EXE);
	}

	/**
	 * The number is a hash of a random UUID, then a dash, then the scheme number, cut to 30
	 * characters. For example, if the hash and dash take 9 characters and the scheme number has
	 * 25, the 34 characters are cut to 30, dropping the last four of the scheme number.
	 */
	public static String generateExecutionNumber(DynamicObject dataCompExe) {
		String next = Hash.mur32(UUID.randomUUID()).toUpperCase() + "-" + dataCompExe.get(NUMBER);
		if (next.length() > 30) {
			next = next.substring(0, 30);
		}
		return next;
	}


	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
	}


	/**
	 * Loads only the id of a record of this scheme in state R, or returns null if there is none.
	 */
	private static DynamicObject findRunningExecutions(DynamicObject dataCompExe) {
		QFilter f1 = new QFilter(DATA_COMP, SQL_EQUALS, dataCompExe.getPkValue());
		QFilter f2 = new QFilter(STATE, SQL_EQUALS, STATE_RUNNING);
		return BusinessDataServiceHelper.loadSingle(ENTITY_ISC_DATA_COMP_EXE, ID, new QFilter[]{f1.and(f2)});
	}

	/**
	 * Rebuilds the record's parameter rows from the scheme's definitions. Each value is looked up
	 * in params by param_name, so a name missing from the map, or a null map, gives a null value.
	 */
	public static DynamicObjectCollection createParams(DynamicObject dataComp, DynamicObject exe, Map<String, Object> params) {
		// 初始化参数值
		DynamicObjectCollection exeParamsEntries = exe.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		DynamicObjectCollection compParamsEntries = dataComp.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		exeParamsEntries.clear();
		for (DynamicObject entry : compParamsEntries) {
			DynamicObject rowObj = exeParamsEntries.addNew();
			String name = entry.getString(PARAM_NAME);
			rowObj.set(PARAM_NAME, name);
			rowObj.set(PARAM_TITLE, entry.getString(PARAM_TITLE));
			rowObj.set(PARAM_TYPE, entry.getString(PARAM_TYPE));
			rowObj.set("param_value", params == null ? null : params.get(name));

		}
		return exeParamsEntries;
	}

	public static Object createFilterParams(DynamicObject dataComp, DynamicObject exe, Map<String, Object> params) {

		DynamicObjectCollection exeParamsEntries = exe.getDynamicObjectCollection(DATA_SCOPE);
		DynamicObjectCollection compParamsEntries = dataComp.getDynamicObjectCollection(DATA_SCOPE);
		exeParamsEntries.clear();
		for (DynamicObject entry : compParamsEntries) {
			DynamicObject rowObj = exeParamsEntries.addNew();
			rowObj.set("filter_left_bracket", entry.getString("filter_left_bracket"));
			rowObj.set("filter_column", entry.getString("filter_column"));
			rowObj.set("filter_label", entry.getString("filter_label"));
			rowObj.set("filter_compare", entry.getString("filter_compare"));
			rowObj.set("filter_value_var", entry.getString("filter_value_var"));
			rowObj.set("filter_value_fixed", entry.getString("filter_value_fixed"));
			rowObj.set("filter_right_bracket", entry.getString("filter_right_bracket"));
			rowObj.set("filter_link", entry.getString("filter_link"));
		}
		return exeParamsEntries;
	}

	/**
	 * Loads the record by execution id, stamps end_time, copies the counts in and saves it through
	 * Util.save. With a non-null e, the state becomes X for a TaskCancelException and F for any
	 * other throwable.
	 */
	public static void setFailed(DataCompParam param, Throwable e, boolean success) {
		Long execution_id = D.l(param.getExecutionId());
		DynamicObject exe = BusinessDataServiceHelper.loadSingle(execution_id, ENTITY_ISC_DATA_COMP_EXE);
		exe.set("end_time", new Date());
		refreshCounter(param, exe, e);
		Util.save(exe);
	}

	// 以已有执行记录为模板创建新的执行记录
	public static DynamicObject createExecution(DynamicObject dataEntity) {
		// Unlike createDataCompExecution, this takes over number, scheme, strategy and state
		// unchanged. Only the target count that matches the strategy is set to -1: CheckExist sets
		// tar_no_exist_count, CheckUpdate sets tar_no_syn_count, and any other strategy sets
		// neither.
		DynamicObject exe = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_DATA_COMP_EXE);
		exe.set(ID, newId());
		exe.set(NUMBER, dataEntity.get(NUMBER));
		exe.set(DATA_COMP, dataEntity.get(DATA_COMP));
		Object strategy = dataEntity.get(STRATEGY);
		exe.set(STRATEGY, strategy);
		exe.set(STATE, dataEntity.get(STATE));
		exe.set(SOURCE_COUNT, 0);
		if ("CheckExist".equals(strategy)) {
			exe.set(TAR_NO_EXIST_COUNT, -1);
		} else if ("CheckUpdate".equals(strategy)) {
			exe.set(TAR_NO_SYN_COUNT, -1);
		}
		exe.set("creator", RequestContext.get().getUserId());
		exe.set("createtime", new Timestamp(System.currentTimeMillis()));
		// The two-argument overload copies each row's stored param_value instead of reading a map.
		exe.set(PARAMS_ENTRYENTITY, createParams(dataEntity, exe));

		exe.set(DATA_SCOPE, createFilterParams(dataEntity, exe, null));
		CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_ISC_DATA_COMP_EXE, new DynamicObject[]{exe}, OperateOption.create()));

		return exe;
	}

	private static DynamicObjectCollection createParams(DynamicObject dataComp, DynamicObject exe) {
		// 复制参数及其取值
		DynamicObjectCollection exeParamsEntries = exe.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		DynamicObjectCollection compParamsEntries = dataComp.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
		exeParamsEntries.clear();
		for (DynamicObject entry : compParamsEntries) {
			DynamicObject rowObj = exeParamsEntries.addNew();
			String name = entry.getString(PARAM_NAME);
			rowObj.set(PARAM_NAME, name);
			rowObj.set(PARAM_TITLE, entry.getString(PARAM_TITLE));
			rowObj.set(PARAM_TYPE, entry.getString(PARAM_TYPE));
			rowObj.set("param_value", entry.getString("param_value"));
		}
		return exeParamsEntries;
	}


	/**
	 * Only queues a DataCompThread for the record's id with JobEngine; the comparison itself runs
	 * there.
	 */
	public static void start(DynamicObject execution) {
		long id = D.l(execution.getPkValue());
		JobEngine.submit(new DataCompThread(id));
		logger.info("execution is submitted. number=" + execution.get(NUMBER));
	}

	public static void setSuccess(DataCompParam param) {
		String id = param.getExecutionId();
		DynamicObject execution = BusinessDataServiceHelper.loadSingle(id, "isc_data_comp_exe");
		execution.set("end_time", new Date());
		// A positive count of source rows sharing a candidate key is passed on as an exception, so
		// refreshCounter marks the run F instead of deriving S, N or P from the counts.
		refreshCounter(param, execution, param.getCounter().getSrc_Duplicate_Count() <= 0 ? null : new IscBizException("请注意源单存在多行候选键相同的数据！"));


		java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
		// The final values are written by direct SQL. The state comes from what refreshCounter
		// just set on the loaded object, and ftar_no_same_count, which refreshCounter leaves
		// alone, is written here as well.
		String sql = "UPDATE T_ISC_DATA_COMP_EXE SET fmodifytime=?,  fend_time=?, fstate=?, fsource_count=?, ftar_no_exist_count=?,ftar_no_syn_count=?, ftar_no_same_count=?  WHERE fid= ? ";
		Counter counter = param.getCounter();
		List<Object> values = Arrays.asList(now, now, execution.getString(STATE), counter.getTotal_count(), counter.getNot_exist_count(), counter.getNot_update_count(), counter.getNot_same_count(), id);
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, java.sql.Types.TIMESTAMP, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, java.sql.Types.BIGINT);
		try {
			executeUpdate(sql, values, types);
		} catch (Exception e) {
			executeUpdate(sql, values, types);//失败时重试一次
		}

		// 数据补偿
		executeDataSyn(param, execution);

	}

	/**
	 * Runs only when the parameter flag is set. A compensate schema from the parameters takes
	 * priority; otherwise the data_copy_id of the scheme, reloaded through DataCompSchema by its
	 * id, is used. Both paths pass the run id and the same Counter to CompensateUtil.
	 */
	private static void executeDataSyn(DataCompParam param, DynamicObject execution) {
		boolean flag = param.isFlag();
		if (flag) {
			DynamicObject compensateSchema = param.getCompensateSchema();
			String executionId = execution.getString("id");
			if (compensateSchema != null) {
				Object schemaId = compensateSchema.getPkValue();
				CompensateUtil.dataCompensate(executionId, schemaId, null, param.getCounter());
			} else {//自动补偿数据
				DynamicObject data_comp = execution.getDynamicObject("data_comp");
				DynamicObject comp = DataCompSchema.get(data_comp.getLong("id"));
				Object data_copy_id = comp.get("data_copy_id");
				CompensateUtil.dataCompensate(executionId, data_copy_id, null, param.getCounter());
			}
		}
	}

	/**
	 * Closes the ISCB connection in finally even when the update throws, so each attempt in
	 * setSuccess gets its own connection.
	 */
	private static void executeUpdate(String sql, List<Object> values, List<Integer> types) {
		Connection cn = null;
		try {
			cn = TX.getConnection("ISCB", false, new String[0]);
			DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 刷新计数器
	 */
	private static void refreshCounter(DataCompParam param, DynamicObject execution, Throwable e) {

		// Sets the counts and state on the object only; callers persist it.
		Counter counter = param.getCounter();
		int totalCount = counter.getTotal_count();
		execution.set(SOURCE_COUNT, totalCount);

		int notExistCount = counter.getNot_exist_count();
		execution.set(TAR_NO_EXIST_COUNT, notExistCount);

		int notUpdateCount = counter.getNot_update_count();
		execution.set(TAR_NO_SYN_COUNT, notUpdateCount);

		if (e != null) {
			execution.set(STATE, e instanceof TaskCancelException ? "X" : "F");
		} else {
			// Without an error, the state follows the counts. A total of 10 with 4 missing and 6
			// not synced sums to 10 and gives N. A total of 10 with 0 and 0 gives S, and 10 with 2
			// and 1 gives P. A total of 0 gives S before the sum is checked.
			boolean sameSum = D.l(totalCount) == (D.l(notExistCount) + D.l(notUpdateCount));

			if (D.l(totalCount) == 0) {
				execution.set(STATE, 'S');
			} else if (sameSum) {
				execution.set(STATE, 'N');
			} else if (D.l(notExistCount) == 0 && D.l(notUpdateCount) == 0) {
				execution.set(STATE, 'S');
			} else {
				execution.set(STATE, 'P');
			}
		}

	}


	/**
	 * Returns null without writing anything when e is a HandledException, or when there is neither
	 * a source row nor an error. Otherwise the message is the error text after 失败!, or the
	 * result's description.
	 */
	public static DynamicObject saveErrorLog(DataCompParam param, Throwable e, Map<String, Object> src, Map<String, Object> tar, Map<String, Object> expTar, ResultType result) {
		if (e instanceof HandledException) {
			return null;
		}

		if (src == null && e == null) {
			return null;
		}
		try {
			String msg;
			if (e != null) {
				msg = "失败! " + StringUtil.toString(e);
			} else {
				msg = result.getDescription();
			}
			DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_data_comp_exe_det");
			log.set("data_comp_exe", param.getExecutionId());
			log.set("createtime", new Timestamp(System.currentTimeMillis()));
			Object value = null;
			if (src != null) {
				value = src.get(param.getDataCopyParam().getSourcePrimaryKey());
			}
			log.set("src_pk", value);
			// 无异常时补偿状态记为 N
			if(e == null){
				log.set("compensate_state", "N");
			}
			// message holds the text passed through StringUtil.trim with a limit of 100, and
			// message_tag repeats the full text only when it exceeds MAX_LENGTH.
			log.set("message", StringUtil.trim(msg, 100));
			log.set("message_tag", msg != null && msg.length() > MAX_LENGTH ? msg : null);
			writeDataToLog(src, log, "source_data", "source_data_tag");
			writeDataToLog(tar, log, "real_data", "real_data_tag");
			writeDataToLog(expTar, log, "target_data", "target_data_tag");

			OperationServiceHelper.executeOperate("save", "isc_data_comp_exe_det", new DynamicObject[]{log}, OperateOption.create());
			return log;

		} catch (Throwable ex) {
			logger.warn(ex);
		}
		return null;
	}

	/**
	 * A null map writes empty strings to both columns. Otherwise the JSON goes through
	 * StringUtil.trim with a limit of 100 into field, and field_tag gets the Json2 form only when
	 * that JSON exceeds 100 characters.
	 */
	private static void writeDataToLog(Map<String, Object> data, DynamicObject log, String field, String field_tag) {
		if (data == null) {
			log.set(field, "");
			log.set(field_tag, "");
		} else {
			String json = Json.toString(data);
			log.set(field, StringUtil.trim(json, 100));
			if (json.length() > 100) {
				log.set(field_tag, Json2.toString(data));
			}
		}
	}


	private static Log logger = LogFactory.getLog(DataCompTask.class);


	/**
	 * toString returns the description text instead of the constant name.
	 */
	public enum InitType {

		API_ASYN("API_异步"),
		API_SYNC("API_同步"),
		PUSH("推送"),
		TIMER("定时"),
		MANUAL("人工"),
		MANUAL_COM("人工补偿"),
		POST("后置"),
		SF_ASYN("服务编排_异步"),
		SF_SYNC("服务编排_同步");

		private String description;

		InitType(String description) {
			this.description = description;
		}

		@Override
		public String toString() {
			return description;
		}
	}

}
