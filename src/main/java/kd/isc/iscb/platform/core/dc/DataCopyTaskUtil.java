/*
 * Sets up, tears down and event-binds data copy triggers, and writes execution progress back to
 * the database. createJobSchedule first calls disableJobSchedule, then takes one of two paths: it
 * hands a cron to CronJobUtil, or it creates or updates a platform sch_job and sch_schedule,
 * enables both through ScheduleManager and saves their ids on the trigger. Cron text comes either
 * from the trigger's own schedule field, which checkCron validates, or from its interval code
 * through buildCron and constructCron. attachEvents and detachEvents resolve the source entity and
 * data source, then register or remove bindings through the connection's factory while a license
 * flag is pushed. updateDataCopyExecution writes the execution counters with a single retry.
 */
package kd.isc.iscb.platform.core.dc;

import com.alibaba.fastjson.JSON;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.DataTypeEqualsUtil;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

import org.quartz.CronExpression;

public class DataCopyTaskUtil {
	private static final String TXTDESC = "txtdesc";
	private static final String CYCLENUM = "cyclenum";
	private static final String REPEATMODE = "repeatmode";
	private static final String ENTITY_SCH_SCHEDULE = "sch_schedule";
	private static final String STATUS = "status";
	private static final String ENTITY_SCH_JOB = "sch_job";
	private static final String TRIGGER = "trigger";
	private static final String ID = "id";
	private static final String ENTITY_SCH_TASKDEFINE = "sch_taskdefine";
	/**
	 * Number of the shared task definition: createDataCopyTaskDefine looks it up by this number
	 * before creating one, so jobs found this way all point at that one definition.
	 */
	private static final String ISC_DATA_COPY_TASK = "ISC_DATA_COPY_TASK";
	private static final String NUMBER = "number";


	/**
	 * Returns the pk of the existing sch_taskdefine with this number and creates it only when the
	 * lookup finds nothing; createJob calls this for each job it saves.
	 */
	public static String createDataCopyTaskDefine() {
		QFilter filter = new QFilter(NUMBER, "=", ISC_DATA_COPY_TASK);
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(ENTITY_SCH_TASKDEFINE, ID, new QFilter[] { filter });
		if (obj != null) {
			return (String) obj.getPkValue();
		}
		return innerCreateDataCopyTaskDefine(ISC_DATA_COPY_TASK);
	}

	private static String innerCreateDataCopyTaskDefine(String number) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_SCH_TASKDEFINE);
		// A new definition gets an id hashed from a random UUID, so its id cannot be derived from
		// the number.
		obj.set(ID, Hash.mur2base64(UUID.randomUUID()));
		obj.set(NUMBER, number);
		obj.set("name", "集成云数据复制任务");
		obj.set("classname", DataCopyTask.class.getName());
		obj.set("appid", "iscb");

		// One parameter entry named trigger, which is the same key createJob puts into each job's
		// params and entry rows.
		DynamicObjectCollection params = obj.getDynamicObjectCollection("paramentry");
		DynamicObject param = new DynamicObject(params.getDynamicObjectType());
		param.set("paramname", TRIGGER);
		param.set("paramtype", "1");

		params.add(param);
		CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_TASKDEFINE, new DynamicObject[] { obj }, OperateOption.create()));
		return (String) obj.getPkValue();
	}


	/**
	 * Returns the stored object when a row with this id exists, otherwise a new unsaved object
	 * already carrying the id, so a later save inserts or updates the same row. The existence
	 * filter compares the id as a string.
	 */
	public static DynamicObject getExistedObject(String entityName, Object id) {
		if (QueryServiceHelper.exists(entityName, new QFilter[] { new QFilter(DataCopyTaskUtil.ID, "=", String.valueOf(id)) })) {
			return BusinessDataServiceHelper.loadSingle(id, entityName);
		} else {
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
			obj.set(DataCopyTaskUtil.ID, id);
			return obj;
		}
	}

	/**
	 * Reuses the job id stored on the trigger; without one it hashes the trigger pk with MD5, so
	 * repeated calls for that trigger reach the same sch_job row. createSchedule uses the same
	 * fallback hash for its schedule id.
	 */
	private static DynamicObject createJob(DynamicObject trigger) {
		String id = D.s(trigger.get("job_define_id"));
		if(id==null){
			id = String.valueOf(Hash.md5i64(trigger.getPkValue().toString().getBytes(StandardCharsets.UTF_8))) ;
		}

		DynamicObject obj = getExistedObject(ENTITY_SCH_JOB, id);
		String number = "iscb-" + trigger.getString(NUMBER);
		obj.set(NUMBER, number);
		obj.set("jobtype", "BIZ");
		obj.set("taskclassname", DataCopyTaskUtil.createDataCopyTaskDefine());
		obj.set("classname", DataCopyTask.class.getName());
		TimerJobUtil.setRunJobUser(trigger.getString("exe_job_user"), obj);
		obj.set(STATUS, "1");

		// The trigger pk is stored twice: as JSON in params, e.g. {"trigger":123}, and as a string
		// value in the entry row below.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(TRIGGER, trigger.getPkValue());
		obj.set("params", JSON.toJSONString(params));

		DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
		// Clearing first means a reused job ends with exactly one trigger parameter instead of
		// collecting one more on every save.
		entries.clear();
		DynamicObject param = new DynamicObject(entries.getDynamicObjectType());
		param.set("paramname", TRIGGER);
		param.set("paramvalue", trigger.getPkValue().toString());

		entries.add(param);

		// 定时任务名称使用触发器名称
		obj.set("name", trigger.get("name"));

		CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_JOB, new DynamicObject[] { obj }, OperateOption.create()));
		return obj;
	}

	/**
	 * Returns null and changes nothing when the trigger has no job. Otherwise it saves status "0"
	 * on the stored sch_job and also disables the job in ScheduleManager.
	 */
	private static DynamicObject disableJob(DynamicObject trigger) {
		DynamicObject job = trigger.getDynamicObject("job_define");
		if (job == null) {
			return null;
		}

		DynamicObject obj = BusinessDataServiceHelper.loadSingle(job.getPkValue(), ENTITY_SCH_JOB);
		obj.set(STATUS, "0");
		CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_JOB, new DynamicObject[] { obj }, OperateOption.create()));
		ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
		scheduleManager.disableJob((String) job.getPkValue());
		return obj;
	}

	public static void createJobSchedule(DynamicObject trigger) {
		// Any earlier schedule of either kind is turned off before a new one is registered, so
		// changing the mode or cron does not leave an old timer running.
		disableJobSchedule(trigger);
		if (CronJobUtil.isIscScheduleEnable()) {
			createScheduleJobByIsc(trigger);
		} else {
			DynamicObject job = createJob(trigger);
			DynamicObject schedule = createSchedule(trigger, job);
			ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
			scheduleManager.enableJob((String) job.getPkValue());
			scheduleManager.enableSchedule((String) schedule.getPkValue());
			// Only this platform path writes the job and schedule ids back to the trigger; the
			// CronJobUtil path saves nothing on the trigger.
			trigger.set("job_define", job.getPkValue());
			trigger.set("job_schedule", schedule.getPkValue());
			CommonUtil.check(OperationServiceHelper.executeOperate("save", "isc_data_copy_trigger", new DynamicObject[] { trigger }, OperateOption.create()));
		}
	}

	/**
	 * 使用集成云后台定时任务来启动定时
	 * 
	 * @param trigger
	 *            trigger定义
	 */
	private static void createScheduleJobByIsc(DynamicObject trigger) {
		String cron = trigger.getString("schedule");
		// An empty schedule field means the cron is built from the interval code; a supplied cron
		// is only validated, not changed.
		if (StringUtil.isEmpty(cron)) {
			cron = buildCronByInterval(trigger);
		} else {
			checkCron(cron);
		}
		String job_user = trigger.getString("exe_job_user");
		long creator = D.l(TimerJobUtil.getUserIdByNumber(job_user));
		// The run user is looked up by the number in exe_job_user. If the lookup gives no positive
		// id, the job is registered under the current request user instead.
		if (creator > 0) {
			CronJobUtil.enable("isc_data_copy_trigger", cron, D.t(trigger.get("validated_time")), D.t(trigger.get("expired_time")), trigger.getLong("id"), trigger.getString("name"), creator);
		} else {
			CronJobUtil.enable("isc_data_copy_trigger", cron, D.t(trigger.get("validated_time")), D.t(trigger.get("expired_time")), trigger.getLong("id"), trigger.getString("name"), D.l(RequestContext.get().getUserId()));
		}
	}

	/**
	 * 根据执行周期构建CRON表达式
	 * 
	 * @param trigger
	 *            trigger定义
	 */
	private static String buildCronByInterval(DynamicObject trigger) {
		// Only the start hour is used later. For example, validated_time 14:35 with interval "d"
		// gives "0 0 14 ? * *".
		long startTime = ((Timestamp) getStartTime(trigger)).getTime();
		TimeSpan timeSpan = getTimeSpan(startTime);
		String interval = D.s(trigger.get("interval"));
		return buildCron(interval, timeSpan);
	}

	public static void disableJobSchedule(DynamicObject trigger) {
		// Only triggers of type "auto" have anything to tear down. The order is platform schedule,
		// then platform job, then the CronJobUtil entry keyed by the trigger id.
		if ("auto".equals(trigger.get("trigger_type"))) {
			disableSchedule(trigger);
			disableJob(trigger);
			CronJobUtil.disable(trigger.getLong("id"));
		}
	}

	private static DynamicObject createSchedule(DynamicObject trigger, DynamicObject job) {
		String id = D.s(trigger.get("job_schedule_id"));
		if(id==null){
			id = String.valueOf(Hash.md5i64(trigger.getPkValue().toString().getBytes(StandardCharsets.UTF_8))) ;
		}

		DynamicObject obj = getExistedObject(ENTITY_SCH_SCHEDULE, id);
		String number = "iscb-" + trigger.getString(NUMBER);
		obj.set(NUMBER, number);
		obj.set("job", job.getPkValue());
		obj.set("starttime", getStartTime(trigger));
		obj.set("endtime", getEndTime(trigger));
		String interval = trigger.getString("interval");
		// Interval "0" means a custom cron taken from the schedule field; every other code is
		// turned into a cron by buildCron.
		if ("0".equals(interval)) {
			handleCron(trigger, obj);
		} else {
			long startTime = ((Timestamp) getStartTime(trigger)).getTime();
			TimeSpan timeSpan = getTimeSpan(startTime);
			obj.set("plan", buildCron(interval, timeSpan));
			setScheduleDetail(obj, interval);
		}

		obj.set("combdorw", "d");
		obj.set(STATUS, "1");

		// 调度计划名称使用触发器名称
		obj.set("name", trigger.get("name"));

		CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_SCHEDULE, new DynamicObject[] { obj }, OperateOption.create()));
		return obj;
	}

	private static void handleCron(DynamicObject trigger, DynamicObject obj) {
		String cron = trigger.getString("schedule");
		checkCron(cron);
		obj.set("plan", cron);
		obj.set(REPEATMODE, "def");
		obj.set(TXTDESC, "此调度计划由集成云启动方案自动生成");
	}

	/**
	 * An integer interval n means n runs per hour, every 60/n minutes. For example, "4" gives 15
	 * and "0 0/15 * * * ?", while "1" gives 60, which becomes the hourly "0 0 * * * ?".
	 * Non-integer codes go to constructCron, and an empty value throws.
	 */
	public static String buildCron(String interval, TimeSpan timeSpan) {
		if (DataTypeEqualsUtil.isMatchType(interval, "integer")) {
			int minutes = getMinutes(interval);
			if (minutes == 60) {
				return "0 0 * * * ?";
			} else {
				return "0 0/" + minutes + " * * * ?";
			}
		} else {
			if (!StringUtil.isEmpty(interval)) {
				return constructCron(interval, timeSpan);
			} else {
				throw new IscBizException("未知任务调度的循环类型:" + interval);
			}
		}
	}

	/**
	 * Follows the same branches as buildCron to fill repeat mode, cycle count and description
	 * text. An empty non-integer interval leaves all three unset.
	 */
	public static void setScheduleDetail(DynamicObject obj, String interval) {
		if (DataTypeEqualsUtil.isMatchType(interval, "integer")) {
			int minutes = getMinutes(interval);
			if (minutes == 60) {
				obj.set(REPEATMODE, "h");
				obj.set(CYCLENUM, 1);
				obj.set(TXTDESC, "事件将于每1小时重复");
			} else {
				obj.set(REPEATMODE, "mi");
				obj.set(CYCLENUM, minutes);
				obj.set(TXTDESC, "事件将于每" + minutes + "分钟重复");
			}
		} else {
			if (!StringUtil.isEmpty(interval)) {

				// For "d1" the stored repeat mode is "def", but the description is still looked up
				// with "d1".
				if ("d1".equals(interval)) {
					//日历重复模式默认天
					obj.set(REPEATMODE, "def");
				} else {
					obj.set(REPEATMODE, interval);
				}

				obj.set(CYCLENUM, 1);
				obj.set(TXTDESC, "事件将于" + getTxtdesc(obj, interval) + "重复");
			}
		}
	}

	/**
	 * Hour, minute and second are read by formatting in the JVM default time zone. For example,
	 * 14:35:20 local becomes TimeSpan(14, 35, 20, 0).
	 */
	public static TimeSpan getTimeSpan(long startTime) {
		Date date = new Date(startTime);
		int startSeconds = D.i(new SimpleDateFormat("ss").format(date));
		int startMinutes = D.i(new SimpleDateFormat("mm").format(date));
		int startHours = D.i(new SimpleDateFormat("HH").format(date));
		return new TimeSpan(startHours, startMinutes, startSeconds, 0);
	}

	/**
	 * Example with start hour 9: "d" gives "0 0 9 ? * *", "w" gives "0 0 9 ? * MON" and "m" gives
	 * "0 0 9 1 * ?", while "d1" ignores the hour. Any other code throws IllegalArgumentException.
	 */
	public static String constructCron(String interval, TimeSpan timeSpan) {
		// d/w/m 在开始时间的整点执行，d1 固定每天凌晨1点执行
		if (interval.equals("d")) {
			return "0 0 " + timeSpan.getHours() + " ? * *";
		} else if (interval.equals("w")) {
			return "0 0 " + timeSpan.getHours() + " ? * MON";
		} else if (interval.equals("m")) {
			return "0 0 " + timeSpan.getHours() + " 1 * ?";
		} else if(interval.equals("d1")){
			return "0 0 1 ? * *";
		} else {
			throw new IllegalArgumentException("执行频率设置有误!");
		}
	}

	/**
	 * Looks up the display name of the repeatmode combo item whose value matches, ignoring case.
	 * Returns null when no item matches.
	 */
	public static String getTxtdesc(DynamicObject schedule, String repeatMode) {
		ComboProp comboProp = (ComboProp) schedule.getDynamicObjectType().getProperty(REPEATMODE);
		List<ValueMapItem> comboItems = comboProp.getComboItems();
		for (ValueMapItem item : comboItems) {
			if (item.getValue().equalsIgnoreCase(repeatMode)) {
				return item.getName().toString();
			}
		}
		return null;
	}

	/**
	 * Returns null when the trigger has no schedule. Otherwise it saves status "0" and a warning
	 * name on the stored schedule, then disables it in ScheduleManager.
	 */
	private static DynamicObject disableSchedule(DynamicObject trigger) {
		DynamicObject schedule = trigger.getDynamicObject("job_schedule");
		if (schedule == null) {
			return null;
		}

		DynamicObject obj = BusinessDataServiceHelper.loadSingle(schedule.getPkValue(), ENTITY_SCH_SCHEDULE);
		obj.set(STATUS, "0");
		obj.set("name", "此任务由集成云后台创建，严禁人工启用，否则后果自负");

		CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_SCHEDULE, new DynamicObject[] { obj }, OperateOption.create()));
		ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
		scheduleManager.disableSchedule((String) schedule.getPkValue());
		return obj;
	}

	private static int getMinutes(String interval) {
		// "0" is rejected before the division, so a custom-cron code never reaches 60 / 0.
		if (interval.equals("0")) {
			throw new IscBizException("暂不支持自定义");
		} else {
			// Integer division: "4" gives 15, "1" gives 60 and "7" gives 8.
			int minutes = 60 / D.i(interval);
			return minutes;
		}
	}

	/**
	 * Defaults to ten 365-day years from now (leap days ignored) when no expiry time is set.
	 */
	private static Object getEndTime(DynamicObject trigger) {
		Object end = trigger.get("expired_time");
		if (end == null) {
			// 默认结束时间 +10年
			end = new Timestamp(System.currentTimeMillis() + 10L * 365 * 24 * 3600 * 1000);
		}
		return end;
	}

	/**
	 * Defaults to one day before now, so a schedule without a start time counts as already
	 * started.
	 */
	private static Object getStartTime(DynamicObject trigger) {
		Object start = trigger.get("validated_time");
		if (start == null) {
			// 默认开始时间 -1天
			start = new Timestamp(System.currentTimeMillis() - 24L * 1 * 3600 * 1000);
		}
		return start;
	}

	/**
	 * The entity name comes from the data copy's source metadata schema. The license flag is
	 * pushed before the connection opens and popped in finally, even when getting the connection
	 * fails.
	 */
	public static void detachEvents(DynamicObject trigger) {
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(trigger.getLong("data_copy_id"), "isc_data_copy");
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(schema.getLong("source_schema_id"), "isc_metadata_schema");
		String entity = meta.getString("full_name");

		long triggerId = trigger.getLong("id");
		long dataSourceId = schema.getLong("data_source_id");
		// 读字段重定向-只读取对应原系统的事件
		long redirect = trigger.getLong("new_source_system_id");
		// A nonzero redirect id replaces the data copy's own data source, so events are read from
		// that source system.
		if (redirect != 0) {
			dataSourceId = redirect;
		}
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");

		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(schema));
		try (ConnectionWrapper cn = ConnectionManager.getConnection((Long) dataSource.get("dblink_id"))) {
			String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
			cn.getFactory().detachEvents(cn, iscHub, EventBindingUtil.TriggerType.DataCopyTrigger, triggerId, entity);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	public static void attachEvents(DynamicObject trigger) {
		// Events are comma-separated; a null value becomes an empty array, not null.
		String s = D.s(trigger.get("events"));
		String[] events = s == null ? new String[0] : s.split(",");

		DynamicObject schema = BusinessDataServiceHelper.loadSingle(trigger.getLong("data_copy_id"), "isc_data_copy");
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(schema.getLong("source_schema_id"), "isc_metadata_schema");
		String entity = meta.getString("full_name");

		long triggerId = trigger.getLong("id");
		// 条件字段
		Map<String, Object> requires = SQLUtil.prepareRequires(schema);
		// 读字段重定向-只读取对应原系统的事件
		long dataSourceId = schema.getLong("data_source_id");
		long redirect = trigger.getLong("new_source_system_id");
		if (redirect != 0) {
			dataSourceId = redirect;
		}
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");

		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(schema));
		try (ConnectionWrapper cn = ConnectionManager.getConnection((Long) dataSource.get("dblink_id"))) {
			String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
			cn.getFactory().attachEvents(cn, iscHub, EventBindingUtil.TriggerType.DataCopyTrigger, triggerId, entity, events, requires);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/**
	 * 修改执行管理状态
	 * 
	 * @param exe
	 *            运行中的执行任务
	 */
	public static void updateDataCopyExecution(DynamicObject exe) {
		// The values in params and the SQL types in types are matched to the placeholders by
		// position. There are sixteen of each, with fid last for the WHERE clause, so a column
		// change must be made in all three places in the same order.
		String sql = "UPDATE t_isc_data_copy_execution SET " + "fend_time=?," + "fstate=?," + "ftotal_count=?," + "fsuccess_count=?," + "ffailed_count=?," + "fignored_count=?," + "fprepare_time=?,"
				+ "fread_time=?," + "fconvert_time=?," + "fload_time=?," + "fread_bytes=?," + "fload_bytes=?," + "fthread_count=?," + "fbatch_size=?," + "fexec_time=? " + "WHERE fid = ?";

		List<Object> params = Arrays.asList(exe.get("end_time"),
											exe.get("state"),
											exe.get("total_count"),
											exe.get("success_count"),
											exe.get("failed_count"),
											exe.get("ignored_count"),
											exe.get("prepare_time"),
											exe.get("read_time"),
											exe.get("convert_time"),
											exe.get("load_time"),
											exe.get("read_bytes"),
											exe.get("load_bytes"),
											exe.get("thread_count"),
											exe.get("batch_size"),
											exe.get("exec_time"),
											exe.get("id"));

		List<Integer> types = Arrays.asList(Types.TIMESTAMP,	Types.VARCHAR,	Types.BIGINT,	Types.BIGINT,
				                            Types.BIGINT,	Types.BIGINT,	Types.BIGINT,	Types.BIGINT,
				                            Types.BIGINT,	Types.BIGINT,	Types.BIGINT,	Types.BIGINT,
				                            Types.BIGINT,	Types.INTEGER,	Types.INTEGER,	Types.BIGINT);

		// A failure is retried once with the same arguments; if the second attempt also fails,
		// that exception reaches the caller.
		try {
			executeUpdate(sql, params, types);
		} catch (Exception ex1) {
			executeUpdate(sql, params, types);
		}
	}

	private static void executeUpdate(String sql, List<Object> params, List<Integer> types) {
		// Each attempt takes its own connection on the ISCB route and closes it in finally,
		// whether or not the update succeeds.
		Connection cn = TX.getConnection("ISCB", false);
		try {
				DbUtil.executeUpdate(cn, sql, params, types);
		} finally {
				DbUtil.close(cn, true);
		}
	}


	/**
	 * An empty expression is rejected first. A non-empty one must pass both the Quartz
	 * CronExpression constructor and the cron-utils Quartz parser, and a failure in either is
	 * wrapped in an IscBizException that names the expression.
	 */
	public static void checkCron(String cron) {
		if(StringUtils.isEmpty(cron)) {
			throw new IscBizException("执行计划不允许为空");
		}
		try {
			new CronExpression(cron);
			getParser().parse(cron);
			return;
	   }catch (Exception e) {
		   throw new IscBizException("执行计划(cron表达式:"+cron+")不合法,请检查是否编写正确。", e);
	   }
	}

	private static CronParser getParser() {
		// A new parser with the Quartz cron definition is built on every call.
		return new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
	}
 
}
