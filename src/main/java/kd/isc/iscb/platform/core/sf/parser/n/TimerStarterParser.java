/*
 * Turns a timer-start node's settings into a flow starter that registers the flow with a scheduler
 * when enabled. parse validates the start time, end time and cron expression, then stores a
 * TimerFlowStarter on the flow builder. enable first calls disable, then takes one of two paths.
 * When the ISC schedule switch is on, it registers a cron job through CronJobUtil. Otherwise it
 * saves a scheduler job and schedule, both keyed by a hash of the flow id, and enables them.
 * disable removes both kinds of registration, and the saved job points at a shared task definition
 * that is created on first use.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import com.alibaba.fastjson.JSON;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.platform.core.task.SFTimerStarterTask;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DataTypeError;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.misc.Hash;

import org.quartz.CronExpression;

public class TimerStarterParser implements NodeParser,Const {

	private static final String PROP_FLOW_ID = "flowid";
	private static final String ENTITY_SCH_TASKDEFINE = "sch_taskdefine";
	private static final String ENTITY_SCH_JOB = "sch_job";
	private static final String FIELD_NUMBER = "number";
	private static final String ENTITY_SCH_SCHEDULE = "sch_schedule";

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		// Validation runs before any field is read, so a null time never reaches dateStringToStamp
		// as the text "null". All problems are reported together in one message.
		validateData(item);
		// flow_id identifies the flow, while releaseId is what the runtime task later receives as
		// its flowid parameter.
		String flowId = D.s(node.getFlowBuilder().getAttribute("flow_id"));
		String releaseId = node.getFlowBuilder().getId();
		String cron = D.s(item.get("cron_expr"));
		String interval = D.s(item.get("interval"));
		// Both times must match the pattern "yyyy-MM-dd HH:mm:ss". A new SimpleDateFormat is built
		// per parse because that class is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Timestamp startTime = dateStringToStamp(String.valueOf(item.get("start_time")), format);
		Timestamp endTime = dateStringToStamp(String.valueOf(item.get("end_time")), format);
		String title = node.getFlowBuilder().getTitle();
		String jobUser = D.s(item.get("exe_job_user"));
		FlowStarter starter = new TimerFlowStarter(flowId, releaseId, title, cron, startTime, endTime,interval,jobUser);
		ServiceFlowParser.setStarter(node.getFlowBuilder(), starter);
	}
	
	/**
	 * Parses with the given pattern and wraps the epoch milliseconds in a Timestamp. A
	 * ParseException becomes a DataTypeError that carries the offending text.
	 */
	private Timestamp dateStringToStamp(String dateStr, SimpleDateFormat format) {
		try {
			Date date = format.parse(dateStr);
			return new Timestamp(date.getTime());
		} catch (ParseException e) {
			throw DataTypeError.INVALID_DATE_STRING.create(e, dateStr);
		}
	}
	//check数据
	public static void validateData(Map<String, Object> item) {
		StringBuilder sb = new StringBuilder();
		if (item.get("start_time") == null) {
			sb.append("“开始时间”不能为空；");
		}
		if (item.get("end_time") == null) {
			sb.append("“结束时间”不能为空；");
		}
		String cron = (String) item.get("cron_expr");
		if (cron == null) {
			sb.append("“触发间隔”不能为空；");
		} else {
			try {
				new CronExpression(cron);
				getParser().parse(cron);
			} catch (Exception e) {
				sb.append("执行计划(cron表达式:").append(cron).append(")不合法,请检查是否编写正确。").append(e.getMessage());
			}
		}
		if (sb.length() > 0) {
			String re = "节点[" + item.get("title") + "]中的" + sb;
			throw new KDBizException(re);
		}
	}

	/**
	 * Builds a new cron-utils parser on each call from the Quartz definition, where seconds come
	 * first and the year is optional.
	 */
	private static CronParser getParser() {
		return new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
	}

	// 运行时用来启动流程
	private static class TimerFlowStarter implements FlowStarter {
		private String flowId;
		private String releaseId;
		private String cron;
		private Timestamp startTime,endTime;
		private String title;
		private String interval;
		private String jobUser;

		/**
		 * This form leaves jobUser null, and parse only uses the eight-argument form.
		 */
		private TimerFlowStarter(String flowId, String releaseId, String title, String cron, Timestamp startTime,
				Timestamp endTime,String interval) {
			this.flowId = flowId;
			this.releaseId = releaseId;
			this.title = title;
			this.cron = cron;
			this.startTime = startTime;
			this.endTime = endTime;
			this.interval = interval;
		}
		
		private TimerFlowStarter(String flowId, String releaseId, String title, String cron, Timestamp startTime,
				Timestamp endTime,String interval,String jobUser) {
			this(flowId, releaseId, title, cron, startTime,endTime,interval);
			this.jobUser = jobUser;
		}

		public Type getType() {
			return Type.TIMER;
		}
		
		@Override
		public void enable() {
			// Disabling first means a repeated enable replaces the earlier registration instead of
			// leaving a second one active.
			disable();
			if(CronJobUtil.isIscScheduleEnable()){
				createIscJob();
			}else{
				DynamicObject job = createSfJob(flowId,releaseId, title,jobUser);
				DynamicObject schedule = createSchedule(flowId, job, startTime,endTime,cron, title,interval);
				// The job and schedule are saved with status 1, and then the ScheduleManager
				// service is asked to enable each by its primary key.
				ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
				scheduleManager.enableJob((String) job.getPkValue());
				scheduleManager.enableSchedule((String) schedule.getPkValue());
			}
		}

		private void createIscJob() {
			// Looks up the id of the user whose number is jobUser. A non-positive result falls
			// back to the current request's user as the job creator.
			long creator = D.l(TimerJobUtil.getUserIdByNumber(jobUser));
			if (creator > 0) {
				CronJobUtil.enable("isc_service_flow", cron, startTime, endTime, D.l(flowId),
						title, creator);
			} else {
				CronJobUtil.enable("isc_service_flow", cron, startTime, endTime, D.l(flowId),
						title, D.l(RequestContext.get().getUserId()));
			}
		}

		@Override
		public void disable() {
			// Clears both backends unconditionally. A registration left by the other path, for
			// example after the ISC schedule switch changed, is therefore also removed.
			disableJobSchedule(getNumber(flowId));
			CronJobUtil.disable(D.l(flowId));
		}
		
	}

	/**
	 * Both the job and the schedule carry this number, which disableJobSchedule uses to find them;
	 * for example, flow id "42" gives "iscb-sf-42".
	 */
	private static String getNumber(String flowId) {
		return "iscb-sf-" + flowId;
	}

	private static DynamicObject createSchedule(String flowId, DynamicObject job, Timestamp start,Timestamp end,String cron,
			String name,String interval) {
		// The id comes from an MD5 hash of the flow id bytes, so every enable of the same flow
		// targets the same schedule record. The job uses the same id in its own entity.
		String id = String.valueOf(Hash.md5i64(flowId.getBytes(StandardCharsets.UTF_8)));
		DynamicObject obj = DataCopyTaskUtil.getExistedObject(ENTITY_SCH_SCHEDULE, id);
		obj.set("number", getNumber(flowId));
		obj.set("job", job.getPkValue());
		obj.set("starttime", start);
		obj.set("endtime", end);
		obj.set("plan", cron);
		obj.set("txtdesc", "此调度计划由集成云服务编排程序自动生成");
		obj.set("status", "1");
		// An interval of "0" skips the schedule detail, and any other value is handed to
		// setScheduleDetail.
		if(!"0".equals(interval)){
			DataCopyTaskUtil.setScheduleDetail(obj,interval);
		}
		obj.set("combdorw", "d");
		obj.set("name", name);
		CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_SCHEDULE, new DynamicObject[] {obj},
				OperateOption.create()));
		return obj;
	}
	
	private static DynamicObject createSfJob(String flowId,String releaseId, String name,String jobUser) 
	{
		String id = String.valueOf(Hash.md5i64(flowId.getBytes(StandardCharsets.UTF_8)));
		DynamicObject obj = DataCopyTaskUtil.getExistedObject(ENTITY_SCH_JOB, id);
		obj.set(FIELD_NUMBER, getNumber(flowId));
		obj.set("jobtype", "BIZ");
		// Holds the primary key of the shared "ISC_SF_TIMER_TASK" definition, which
		// createServiceFlowTaskDefine creates if it is absent.
		obj.set("taskclassname", createServiceFlowTaskDefine("ISC_SF_TIMER_TASK"));
		obj.set("classname", SFTimerStarterTask.class.getName());
		TimerJobUtil.setRunJobUser(jobUser, obj);
		obj.set("status", 1);
		// The release id is passed twice: in the JSON params and as the single "flowid" entry row.
		// The entries are cleared first so repeated enables do not pile up rows.
		Map<String,Object> params  = new HashMap<>();
		params.put(PROP_FLOW_ID, releaseId);
		obj.set("params", JSON.toJSONString(params));
		DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
		entries.clear();
		DynamicObject param = new DynamicObject(entries.getDynamicObjectType());
		param.set("paramname", PROP_FLOW_ID);
		param.set("paramvalue", releaseId);
		entries.add(param);
		obj.set("name", name);
		CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_JOB, new DynamicObject[] {obj},
				OperateOption.create()));
		return obj;
	}
	
	/**
	 * Finds the schedule and the job by the same number filter, and either may be absent, for
	 * example when the flow was never enabled on this path. The schedule is disabled, renamed with
	 * a warning text and saved, while the job is only disabled.
	 */
	private static void disableJobSchedule(String number) {
		QFilter[] qfs = QFilterUtil.builder().put(FIELD_NUMBER, "=", number).build();
		DynamicObject schedule = BusinessDataServiceHelper.loadSingle(ENTITY_SCH_SCHEDULE, "id", qfs);
		ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
		if (schedule != null) {
			scheduleManager.disableSchedule((String) schedule.getPkValue());
			schedule.set("name", "此任务由集成云后台创建，严禁人工启用，否则后果自负");
			CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_SCHEDULE, new DynamicObject[] {schedule},
					OperateOption.create()));
		}
		DynamicObject job = BusinessDataServiceHelper.loadSingle(ENTITY_SCH_JOB, "id", qfs);
		if (job != null) {
			scheduleManager.disableJob((String) job.getPkValue());
		}
	}
	
	/**
	 * Returns the primary key of the definition with this number if one exists. Otherwise it saves
	 * a new one bound to SFTimerStarterTask with a single "flowid" parameter.
	 */
	private static String createServiceFlowTaskDefine(String number)
	{
		QFilter filter = new QFilter(FIELD_NUMBER, "=", number);
		DynamicObject task = BusinessDataServiceHelper.loadSingle(ENTITY_SCH_TASKDEFINE, "id", new QFilter[] { filter });
		if (task != null) {
			return (String) task.getPkValue();
		}
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_SCH_TASKDEFINE);
		// The id is hashed from a random UUID, so it is unrelated to the number, and later calls
		// find the definition through the number lookup above.
		obj.set("id", Hash.mur2base64(new Object[] { UUID.randomUUID() }));
		obj.set(FIELD_NUMBER, number);
		obj.set("name", "集成云服务编排定时启动任务");
		obj.set("classname", SFTimerStarterTask.class.getName());
		obj.set("appid", "iscb");
		DynamicObjectCollection params = obj.getDynamicObjectCollection("paramentry");
		DynamicObject param = new DynamicObject(params.getDynamicObjectType());
		param.set("paramname", PROP_FLOW_ID);
		param.set("paramtype", "1");
		params.add(param);
		CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_TASKDEFINE, new DynamicObject[] {obj},
				OperateOption.create()));
		return (String) obj.getPkValue();
	}
}
