/*
 * Data-integration executions are created and persisted here, submitted to the job engine or run
 * synchronously, and closed with a final state, counters and timings. Ending a run can also
 * trigger follow-up triggers and a callback. create checks the running state first, save writes
 * the record and stamps the trigger, and start turns the record into a DataCopyJob. execute runs
 * one in the caller's thread. setSuccess and setFailed go through finish, which writes the
 * counters back and returns null when there is no execution id. In that case no follow-up tasks or
 * callback run. Error-log records are written separately and never throw to the caller.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.dc.e.BizBatchException;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.params.Callback;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据集成执行记录的生命周期：创建、启动、同步执行、结束状态、错误日志和回调；也是定时执行启动方案的调度任务。
 */
public class DataCopyTask extends AbstractTask {

	private static final String EXECUTION = "isc_data_copy_execution";
	private static final String EXEC_LOG = "isc_data_copy_exec_log";
	/**
	 * Length limit of the short message field; longer text is also kept whole in message_tag.
	 */
	private static final int MAX_LENGTH = 290;
	/**
	 * Accounts that already have a DataCopyTaskMonitor scheduled; add() is true only on the first
	 * start for an account in this JVM, so each account gets one monitor.
	 */
	private static final Set<String> MONITORED = ConcurrentHashMap.newKeySet();
	private static final Log logger = LogFactory.getLog(DataCopyTask.class);

	/**
	 * name() is what gets stored in init_type, and toString() gives the display text.
	 */
	public enum InitType {
		API_ASYN("API_异步"), API_SYNC("API_同步"), SF_SYNC("服务编排_同步"), SF_ASYN("服务编排_异步"), AUTO_COM("自动补偿"),
		ISC_HUB_EVT("集成中心事件"), TIMER("定时"), EVENT("事件"), MQ("消息队列"), PUSH("推送"), MANUAL("人工"), POST("后置");

		private final String description;

		InitType(String description) {
			this.description = description;
		}

		@Override
		public String toString() {
			return description;
		}
	}

	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		// The schedule parameter "trigger" holds the trigger id; when create returns null because
		// the trigger is already running, this run is skipped.
		long triggerId = D.l(params.get("trigger"));
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
		DynamicObject execution = create(trigger, null, InitType.TIMER);
		if (execution != null) {
			start(execution);
		}
	}

	// ---------------- create ----------------

	public static DynamicObject create(DynamicObject trigger, Map<String, Object> params, InitType t) {
		return create(trigger, params, null, null, null, t, null, null);
	}

	public static DynamicObject create(DynamicObject trigger, Map<String, Object> params, Callback cb, DynamicObject parent, InitType t) {
		return create(trigger, params, cb, parent, null, t, null, null);
	}

	public static DynamicObject create(DynamicObject trigger, Map<String, Object> params, Callback cb, DynamicObject parent,
			Object data, InitType t) {
		return create(trigger, params, cb, parent, data, t, null, null);
	}

	public static DynamicObject create(DynamicObject trigger, Map<String, Object> params, Callback cb, DynamicObject parent,
			Object data, InitType t, String realDataSource, String realDataTarget) {
		// The running check applies only to executions without data. Executions that carry pushed
		// rows are never refused, and isRunning also does not count them as blocking.
		if (data == null && isRunning(D.l(trigger.getPkValue()))) {
			logger.warn("data copy trigger is running. number=" + trigger.get("number"));
			return null;
		}
		return save(trigger, params, cb, parent, data, t, realDataSource, realDataTarget);
	}

	public static DynamicObject create(long triggerId, Map<String, Object> data) {
		// The single pushed record is wrapped in a one-element list, so the stored source data has
		// the same list shape as the multi-row overloads.
		return create(DataCopyTrigger.get(triggerId), null, null, null, Arrays.asList(data), InitType.PUSH);
	}

	public static DynamicObject create(long triggerId, List<?> rows) {
		return create(DataCopyTrigger.get(triggerId), null, null, null, rows, InitType.MQ);
	}

	public static DynamicObject create(long triggerId, List<Map<String, Object>> rows, InitType t) {
		return create(DataCopyTrigger.get(triggerId), null, null, null, rows, t == null ? InitType.PUSH : t);
	}

	public static DynamicObject create(long triggerId, List<Map<String, Object>> rows, Callback cb) {
		return create(DataCopyTrigger.get(triggerId), null, cb, null, rows, InitType.API_ASYN);
	}

	public static DynamicObject createSyncExecution(DynamicObject trigger, List<Map<String, Object>> rows) {
		// Goes straight to save, so a synchronous API call is not refused while a scheduled run of
		// the same trigger is active.
		return save(trigger, null, null, null, rows, InitType.API_SYNC, null, null);
	}

	public static DynamicObject createSyncExecution(DynamicObject trigger, Object data, Map<String, Object> filterParams) {
		return save(trigger, filterParams, null, null, data, InitType.API_SYNC, null, null);
	}

	public static DynamicObject createSyncExecutionX(DynamicObject trigger, Object data, Map<String, Object> filterParams,
			String dsSrcNum, String dsTgtNum) {
		return save(trigger, filterParams, null, null, data, InitType.API_SYNC, dsSrcNum, dsTgtNum);
	}

	public static DynamicObject createParentExecution() {
		DynamicObject exe = BusinessDataServiceHelper.newDynamicObject(EXECUTION);
		exe.set("id", IDService.get().genLongId());
		// Has no trigger. Children refer to it through parent_execution, and invokeCallback uses
		// its end_time to decide which child sends the parent's callback.
		exe.set("number", StringUtil.trim(Hash.mur32(UUID.randomUUID()).toUpperCase() + "-PARENT", 30));
		exe.set("name", "父执行记录");
		exe.set("state", "C");
		initCounters(exe);
		exe.set("creator", RequestContext.get().getCurrUserId());
		exe.set("createtime", new Timestamp(System.currentTimeMillis()));
		CommonUtil.check(OperationServiceHelper.executeOperate("save", EXECUTION, new DynamicObject[] { exe }, OperateOption.create()));
		return exe;
	}

	private static boolean isRunning(long triggerId) {
		// An execution counts as running while in state C or R and only when it has no source data
		// of its own.
		QFilter f = new QFilter("data_copy_trigger", "=", triggerId).and("state", "in", new String[] { "C", "R" });
		for (DynamicObject e : BusinessDataServiceHelper.load(EXECUTION, "state,source_data", new QFilter[] { f })) {
			if (text(e.get("source_data")) == null) {
				return true;
			}
		}
		return false;
	}

	private static void initCounters(DynamicObject exe) {
		for (String f : new String[] { "total_count", "success_count", "failed_count", "ignored_count" }) {
			// -1 marks a count not yet known; finish() overwrites all four.
			exe.set(f, -1);
		}
		exe.set("execute_count", 0);
	}

	private static DynamicObject save(DynamicObject trigger, Map<String, Object> params, Callback cb, DynamicObject parent,
			Object data, InitType t, String realSrc, String realTar) {
		DynamicObject exe = BusinessDataServiceHelper.newDynamicObject(EXECUTION);
		long id = IDService.get().genLongId();
		exe.set("id", id);
		String number = Hash.mur32(UUID.randomUUID()).toUpperCase() + "-" + trigger.get("number");
		// The random hash prefix keeps numbers of the same trigger distinct; the result is cut to
		// 30 characters.
		exe.set("number", number.length() > 30 ? number.substring(0, 30) : number);
		exe.set("name", D.s(trigger.get("name")));
		exe.set("data_copy_trigger", trigger);
		exe.set("data_copy_schama", DataCopySchema.get(trigger.getLong("data_copy_id")));
		exe.set("state", "C");
		initCounters(exe);
		exe.set("job_mutex", trigger.get("job_mutex"));
		if (data != null) {
			String json = Json.toString(data);
			// The first 255 characters go to source_data, which start() and isRunning test for
			// emptiness; the full JSON goes to source_data_tag.
			exe.set("source_data", StringUtil.trim(json, 255));
			exe.set("source_data_tag", json);
		}
		DynamicObjectCollection rows = exe.getDynamicObjectCollection("params_entryentity");
		if (params != null) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				DynamicObject row = rows.addNew();
				row.set("params_name", e.getKey());
				// Each filter parameter becomes one entry row, with its value stored as a string.
				row.set("params_value", D.s(e.getValue()));
			}
		}
		if (cb != null) {
			exe.set("callback", Json.toString(callbackToMap(cb)));
		}
		exe.set("parent_execution", parent);
		exe.set("init_type", t == null ? null : t.name());
		exe.set("real_data_source", realSrc);
		exe.set("real_data_target", realTar);
		exe.set("creator", RequestContext.get().getCurrUserId());
		Timestamp now = new Timestamp(System.currentTimeMillis());
		exe.set("createtime", now);
		exe.set("modifytime", now);
		CommonUtil.check(OperationServiceHelper.executeOperate("save", EXECUTION, new DynamicObject[] { exe }, OperateOption.create()));
		// The trigger's last-triggered time is set through a separate connection after the
		// execution has been saved.
		executeUpdate("UPDATE t_isc_data_copy_trigger SET ftrigged_time=? WHERE fid=?", Arrays.asList((Object) now, trigger.getPkValue()),
				Arrays.asList(Types.TIMESTAMP, Types.BIGINT));
		logger.info("execution is created. number=" + exe.get("number") + ", trigger=" + trigger.get("number"));
		return exe;
	}

	// ---------------- start / execute ----------------

	public static void start(DynamicObject execution) {
		start(execution, true);
	}

	public static void start(DynamicObject execution, boolean first) {
		String accountId = RequestContext.get().getAccountId();
		// Starts the monitor for this account the first time any execution of the account is
		// started here.
		if (MONITORED.add(accountId)) {
			ScheduleManager.submit(new DataCopyTaskMonitor(accountId), 60);
		}
		long id = D.l(execution.getPkValue());
		// An execution that carries source data runs as a light job (DataCopyPusher); otherwise it
		// runs as a full DataCopyThread.
		boolean light = text(execution.get("source_data")) != null;
		JobEngine.submit(new DataCopyJob(execution.getString("number"), light, id, first, execution.getLong("job_mutex_id")));
		logger.info("execution is submitted. number=" + execution.get("number"));
	}

	public static void reschedule(DynamicObject execution, Timestamp when) {
		// A rescheduled run is never light and never marked as first, and it is queued for the
		// given time.
		JobEngine.submit(new DataCopyJob(execution.getString("number"), false, D.l(execution.getPkValue()), false,
				execution.getLong("job_mutex_id")), when);
	}

	public static int execute(DynamicObject execution) {
		return execute(execution, null, null);
	}

	public static int execute(DynamicObject execution, ObjectReader<?> reader) {
		return execute(execution, reader, null);
	}

	public static int execute(DynamicObject execution, ObjectReader<?> reader, Map<String, Object> filterParams) {
		long id = D.l(execution.getPkValue());
		// Runs in the calling thread. The counters and final state are written through the
		// runner's parameter object, and the state is also set on the passed record so the caller
		// sees it.
		DataCopyTaskState.setStarting(id, D.s(execution.get("state")), true);
		DataCopyRunner runner = new DataCopyRunner(execution, reader, filterParams);
		try {
			runner.run();
			execution.set("state", setSuccess(runner.getParam(), null));
		} catch (Throwable e) {
			// On any failure the error is logged, and the run is ended as final without a callback
			// before the exception is rethrown. Cancellation ends in X, and every other failure
			// ends in F.
			saveErrorLog(runner.getParam(), e, null, null);
			setFailed(runner.getParam(), e, null, true);
			execution.set("state", e instanceof TaskCancelException ? "X" : "F");
			throw D.e(e);
		}
		return runner.getParam().getCounter().getTotalCount();
	}

	// ---------------- end states ----------------

	public static String setSuccess(DataCopyParam p, Callback cb) {
		Counter c = p.getCounter();
		String state;
		// Examples: 0 failed gives S even when nothing succeeded; 3 failed with 5 succeeded gives
		// P; 3 failed with 0 succeeded gives F.
		if (c.getFailedCount() == 0) {
			state = "S";
		} else if (c.getSuccessCount() > 0) {
			state = "P";
		} else {
			state = "F";
		}
		DynamicObject exe = finish(p, state);
		// Only a run with a persisted execution updates the trigger total, starts follow-up
		// triggers and calls back.
		if (exe != null) {
			DynamicObject trigger = p.getTrigger();
			if (trigger != null) {
				executeUpdate("UPDATE t_isc_data_copy_trigger SET ftotal_count=? WHERE fid=?",
						Arrays.asList((Object) c.getTotalCount(), trigger.getPkValue()), Arrays.asList(Types.INTEGER, Types.BIGINT));
				startNextTasks(trigger);
			}
			invokeCallback(exe, cb, true, null);
		}
		return state;
	}

	public static void setFailed(DataCopyParam p, Throwable e, Callback cb, boolean isFinal) {
		// The callback runs only when isFinal is true, so a failed attempt that is not final
		// leaves the caller waiting.
		DynamicObject exe = finish(p, e instanceof TaskCancelException ? "X" : "F");
		if (exe != null && isFinal) {
			invokeCallback(exe, cb, false, StringUtil.toString(e));
		}
	}

	private static DynamicObject finish(DataCopyParam p, String state) {
		if (p.getExecutionId() == null) {
			return null;
		}
		Counter c = p.getCounter();
		DynamicObject exe = p.getExecution();
		long now = System.currentTimeMillis();
		// A counter that never started falls back to now, which gives exec_time 0.
		long start = c.getStartTime() > 0 ? c.getStartTime() : now;
		exe.set("end_time", new Timestamp(now));
		exe.set("state", state);
		// The stored total is at least the number of rows handled; for example, total -1 with 4
		// successes and 1 failure is stored as 5.
		exe.set("total_count", Math.max(c.getTotalCount(), c.getSuccessCount() + c.getFailedCount() + c.getIgnoredCount()));
		exe.set("success_count", c.getSuccessCount());
		exe.set("failed_count", c.getFailedCount());
		exe.set("ignored_count", c.getIgnoredCount());
		Object created = exe.get("createtime");
		// Time from creation to actual start, clamped at 0 so clock differences between servers
		// cannot make it negative.
		exe.set("prepare_time", created == null ? 0 : Math.max(0, start - D.t(created).getTime()));
		exe.set("read_time", c.getReadTime());
		exe.set("convert_time", c.getConvertTime());
		exe.set("load_time", c.getLoadTime());
		exe.set("read_bytes", c.getReadBytes());
		exe.set("load_bytes", c.getLoadBytes());
		exe.set("thread_count", c.getThreadCount());
		exe.set("batch_size", c.getBatchSize());
		exe.set("exec_time", now - start);
		DataCopyTaskUtil.updateDataCopyExecution(exe);
		return exe;
	}

	private static void startNextTasks(DynamicObject trigger) {
		// The list of follow-up triggers is read and the connection closed before any of them is
		// created.
		Connection cn = TX.getConnection("ISCB", true);
		List<DataRow> rows;
		try {
			rows = DbUtil.executeList(cn, "SELECT fnext_task FROM T_ISCB_NEXT_TASKS WHERE fid=?",
					Arrays.asList((Object) trigger.getPkValue()), Arrays.asList(Types.BIGINT));
		} finally {
			DbUtil.close(cn);
		}
		for (DataRow row : rows) {
			// Each follow-up trigger is created as a POST execution on its own; one that fails is
			// logged and the rest still start. One whose trigger is already running gets null from
			// create and is skipped.
			try {
				DynamicObject next = DataCopyTrigger.get(D.l(row.get("fnext_task")));
				DynamicObject execution = create(next, null, InitType.POST);
				if (execution != null) {
					start(execution);
				}
			} catch (Throwable e) {
				logger.warn("后置任务启动失败：" + row.get("fnext_task"), e);
			}
		}
	}

	private static void invokeCallback(DynamicObject exe, Callback cb, boolean success, String msg) {
		Object parent = exe.get("parent_execution");
		if (parent instanceof DynamicObject) {
			DynamicObject p = (DynamicObject) parent;
			QFilter f = new QFilter("parent_execution", "=", p.getPkValue()).and("state", "in", new String[] { "C", "W", "R" });
			// the last child to end claims the parent (its end time), so that only one calls back
			if (BusinessDataServiceHelper.load(EXECUTION, "id", new QFilter[] { f }).length > 0
					|| executeUpdate("UPDATE t_isc_data_copy_execution SET fend_time=? WHERE fid=? AND fend_time IS NULL",
							Arrays.asList((Object) new Timestamp(System.currentTimeMillis()), p.getPkValue()), Arrays.asList(Types.TIMESTAMP, Types.BIGINT)) == 0) {
				return;
			}
			// With a parent, a missing callback argument falls back to the callback stored on this
			// child's record; without a parent, only the passed callback is used.
			if (cb == null) {
				cb = getCallback(exe);
			}
		}
		if (cb == null) {
			return;
		}
		// The callee receives success, msg (the error text on failure) and the execution record. A
		// failing callback is only logged, so it cannot change the execution's final state.
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("success", success);
		response.put("msg", msg);
		response.put("data", exe);
		try {
			DispatchServiceHelper.invokeBizService(cb.getCloudId(), cb.getAppId(), cb.getServiceName(), cb.getMethodName(), response);
		} catch (Throwable e) {
			logger.warn("数据集成回调失败：" + exe.get("number"), e);
		}
	}

	/**
	 * Same keys as read back by getCallback.
	 */
	private static Map<String, Object> callbackToMap(Callback cb) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("cloud_id", cb.getCloudId());
		map.put("app_id", cb.getAppId());
		map.put("service_name", cb.getServiceName());
		map.put("method_name", cb.getMethodName());
		map.put("param1", cb.getParam1());
		map.put("param2", cb.getParam2());
		map.put("param3", cb.getParam3());
		return map;
	}

	@SuppressWarnings("unchecked")
	public static Callback getCallback(DynamicObject execution) {
		String json = text(execution.get("callback"));
		if (json == null) {
			return null;
		}
		Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
		Callback cb = new Callback(D.s(map.get("cloud_id")), D.s(map.get("app_id")), D.s(map.get("service_name")),
				D.s(map.get("method_name")));
		cb.setParam1(D.s(map.get("param1")));
		cb.setParam2(D.s(map.get("param2")));
		cb.setParam3(D.s(map.get("param3")));
		return cb;
	}

	// ---------------- logs ----------------

	/** The text of a field, null when empty (text fields hold "" when not set). */
	private static String text(Object v) {
		return StringUtil.trim(D.s(v), null);
	}

	/**
	 * Example: a 300-character message keeps its first 290 characters; null and shorter strings
	 * come back unchanged.
	 */
	public static String trim(String s) {
		return s == null || s.length() <= MAX_LENGTH ? s : s.substring(0, MAX_LENGTH);
	}

	public static DynamicObject saveErrorLog(DataCopyParam p, Throwable e, Map<String, Object> src, Map<String, Object> tar) {
		// Exceptions of these two types produce no log record, and the method returns null for
		// them.
		if (e instanceof HandledException || e instanceof BizBatchException) {
			return null;
		}
		try {
			// A null exception still produces a record, with an empty message.
			String s = e == null ? null : StringUtil.toString(e);
			DynamicObject log = BusinessDataServiceHelper.newDynamicObject(EXEC_LOG);
			log.set("data_copy_execution", p.getExecutionId() == null ? null : D.l(p.getExecutionId()));
			log.set("data_copy_trigger", p.getTrigger());
			log.set("data_copy_schema", p.getSchema());
			log.set("server_id", NetUtil.getServerId());
			Date now = new Date();
			log.set("created_time", now);
			log.set("modify_time", now);
			log.set("message", trim(s));
			log.set("message_tag", s != null && s.length() > MAX_LENGTH ? s : null);
			log.set("state", "F");
			log.set("judgefields", StringUtil.trim(judgeValues(p, src), 255));
			if (src != null) {
				String json = Json.toString(src);
				log.set("source_data", StringUtil.trim(json, 255));
				log.set("source_data_tag", json);
			}
			if (tar != null) {
				String json = Json.toString(tar);
				log.set("target_data", StringUtil.trim(json, 255));
				log.set("target_data_tag", json);
			}
			OperationServiceHelper.executeOperate("save", EXEC_LOG, new DynamicObject[] { log }, OperateOption.create());
			return log;
		} catch (Throwable err) {
			logger.warn("保存错误日志出错:", err);
			return null;
		}
	}

	/**
	 * Joins the source values of the judge fields with "|"; for example, fields [a, b] with src
	 * {a:1, b:2} give "1|2". Returns null when there is no source row or no judge field.
	 */
	private static String judgeValues(DataCopyParam p, Map<String, Object> src) {
		if (src == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String f : p.getSourceJudgeFields()) {
			sb.append(sb.length() == 0 ? "" : "|").append(D.s(src.get(f)));
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/**
	 * State N marks the logged error as omitted; the record is kept.
	 */
	public static void omitLog(DynamicObject log) {
		log.set("state", "N");
		log.set("modify_time", new Date());
		OperationServiceHelper.executeOperate("save", EXEC_LOG, new DynamicObject[] { log }, OperateOption.create());
	}

	/**
	 * Reuses an existing log record for a new error, setting it back to state F with the new
	 * message.
	 */
	public static void updateLog(DynamicObject log, Throwable e) {
		String s = StringUtil.toString(e);
		log.set("message", trim(s));
		log.set("message_tag", s != null && s.length() > MAX_LENGTH ? s : null);
		log.set("state", "F");
		log.set("modify_time", new Date());
		OperationServiceHelper.executeOperate("save", EXEC_LOG, new DynamicObject[] { log }, OperateOption.create());
	}

	/**
	 * Runs on its own ISCB connection and returns the affected row count. invokeCallback relies on
	 * that count for its claim on the parent.
	 */
	private static int executeUpdate(String sql, List<Object> values, List<Integer> types) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			return DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
