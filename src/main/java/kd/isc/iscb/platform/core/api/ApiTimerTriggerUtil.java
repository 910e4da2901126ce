/*
 * Creates, replaces and disables the timed jobs that fire an API trigger, and validates their cron
 * expressions. enableTrigger first checks the cron and then disables whatever already exists for
 * the trigger. It then either registers a job with the ISC cron scheduler or saves a platform
 * sch_job and sch_schedule pair and enables both. Both platform records carry the same number,
 * built from the "iscb-api-" prefix and a hash of the trigger id. disableSchedule later finds the
 * records by that number. disableTrigger tears down both scheduling paths, so switching between
 * them does not leave a live job behind.
 */
package kd.isc.iscb.platform.core.api;

import com.alibaba.fastjson.JSON;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.platform.core.task.ApiTimerTask;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

import org.quartz.CronExpression;

/**
 * 接口定时任务触发器工具类
 */
public class ApiTimerTriggerUtil {
    private static final String ENTITY_SCH_TASKDEFINE = "sch_taskdefine";
    private static final String PARAM_API_TRIGGER_ID = "apiTriggerId";
    private static final String ENTITY_SCH_JOB = "sch_job";
    private static final String ENTITY_SCH_SCHEDULE = "sch_schedule";
    private static final String FIELD_NUMBER = "number";
    private static final String NUMPREFIX = "iscb-api-";

    /**
     * Rejects null with its own message, then requires the expression to pass both the cron-utils
     * Quartz parser and Quartz's CronExpression. For example, "0 0 12 * * ?" is accepted because
     * it uses the six-field Quartz form with seconds. Any exception from either check is wrapped
     * in IscBizException with the expression in the text.
     */
    public static void checkCron(String cron) {
        if (cron == null) {
            throw new IscBizException("触发间隔不允许为空");
        }
        try {
            getParser().parse(cron);
            new CronExpression(cron);
        } catch (Exception e) {
            throw new IscBizException("执行计划(cron表达式:" + cron + ")不合法,请检查是否编写正确。", e);
        }
    }

    private static ScheduleManager getScheduleManager() {
        return ServiceFactory.getService(ScheduleManager.class);
    }

    /**
     * Builds a new parser on every call, using the Quartz cron dialect.
     */
    private static CronParser getParser() {
        return new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
    }

    /**
     * 新增或更新定时任务
     */
    public static void enableTrigger(String apiTrigger, String name, String exeJobUser, TimerParam timerParam) {

        // The cron is validated before anything is disabled, so an invalid expression leaves the
        // trigger's current schedule running.
        checkCron(timerParam.getCron());

        // Old jobs are cleared on both paths first, so enabling again replaces the schedule
        // instead of adding a second one.
        disableTrigger(apiTrigger);
        if (CronJobUtil.isIscScheduleEnable()) {
            createScheduleJobByIsc(apiTrigger, name, exeJobUser, timerParam);
        } else {
            // The job is saved before the schedule because the schedule stores the job's primary
            // key.
            DynamicObject job = createJob(apiTrigger, name, exeJobUser);
            DynamicObject schedule = createSchedule(apiTrigger, (String) job.getPkValue(), name, timerParam);
            getScheduleManager().enableJob((String) job.getPkValue());
            getScheduleManager().enableSchedule((String) schedule.getPkValue());
        }
    }

    private static void createScheduleJobByIsc(String apiTrigger, String name, String exeJobUser, TimerParam timerParam) {

        // If the user number resolves to no positive id, the job runs as the user of the current
        // request.
        long id = D.l(TimerJobUtil.getUserIdByNumber(exeJobUser));
        if (id > 0) {
            CronJobUtil.enable("isc_call_api_by_timer", timerParam.getCron(), timerParam.getStart(), timerParam.getEnd(),
                    D.l(apiTrigger), name, id);
        } else {
            CronJobUtil.enable("isc_call_api_by_timer", timerParam.getCron(), timerParam.getStart(), timerParam.getEnd(),
                    D.l(apiTrigger), name, D.l(RequestContext.get().getUserId()));
        }

    }

    public static void disableTrigger(String apiTrigger) {
        // Both teardown calls run whichever scheduler is active, so a trigger enabled under either
        // mode is switched off.
        CronJobUtil.disable(D.l(apiTrigger));
        disableSchedule(apiTrigger);
    }

    private static void disableSchedule(String apiTrigger) {
        // The number is derived exactly as in createJob and createSchedule, so one filter matches
        // the job and the schedule of this trigger.
        String number = getNumber(getMd5Id(apiTrigger));
        QFilter[] qfs = QFilterUtil.builder().put(FIELD_NUMBER, "=", number).build();
        DynamicObject schedule = BusinessDataServiceHelper.loadSingle(ENTITY_SCH_SCHEDULE, "id", qfs);
        // 集成云自动下载的不能随意启用禁用
        if (schedule != null) {
            // The renamed schedule is saved before it is disabled. Its name then warns that the
            // record is maintained automatically and must not be re-enabled manually.
            schedule.set("name", "此任务由集成云后台创建，严禁人工启用，否则后果自负");
            CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_SCHEDULE, new DynamicObject[]{schedule}, OperateOption.create()));
            getScheduleManager().disableSchedule((String) schedule.getPkValue());
        }

        DynamicObject job = BusinessDataServiceHelper.loadSingle(ENTITY_SCH_JOB, "id", qfs);
        if (job != null) {
            getScheduleManager().disableJob((String) job.getPkValue());
        }
    }

    public static DynamicObject createSchedule(String apiTriggerId, String jobId, String name, TimerParam timerParam) {
        // The same trigger id always hashes to the same id, so repeated saves reuse one record key
        // for the trigger.
        String id = getMd5Id(apiTriggerId);
        DynamicObject obj = DataCopyTaskUtil.getExistedObject(ENTITY_SCH_SCHEDULE, id);
        obj.set(FIELD_NUMBER, getNumber(id));
        obj.set("job", jobId);
        obj.set("starttime", timerParam.getStart());
        obj.set("endtime", timerParam.getEnd());
        obj.set("plan", timerParam.getCron());
        obj.set("txtdesc", "此调度计划由集成云API调度方案自动生成");
        //状态 有效
        obj.set("status", "1");
        //重复方式 按定律调度
        obj.set("repeatmode", "def");
        //生效轮次(间隔周期) 按天
        obj.set("combdorw", "d");
        obj.set("name", name);
        CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_SCHEDULE, new DynamicObject[]{obj}, OperateOption.create()));
        return obj;
    }

    public static DynamicObject createJob(String apiTriggerId, String name, String exeJobUser) {
        String id = getMd5Id(apiTriggerId);
        DynamicObject obj = DataCopyTaskUtil.getExistedObject(ENTITY_SCH_JOB, id);
        // Sets the header fields and then replaces the parameter entries before the single save.
        // The trigger id is stored both in the params JSON and in entryentity.
        addBaseInfo(apiTriggerId, getNumber(id), name, obj, exeJobUser);
        addParamEntry(apiTriggerId, obj);
        CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_JOB, new DynamicObject[]{obj}, OperateOption.create()));
        return obj;
    }

    private static String getNumber(String id) {
        return NUMPREFIX + id;
    }

    /**
     * Hashes the trigger id's UTF-8 bytes with Hash.md5i64 and turns the result into a string.
     * That string is used as the record id and as the tail of the number.
     */
    private static String getMd5Id(String apiTriggerId) {
        return String.valueOf(Hash.md5i64(apiTriggerId.getBytes(StandardCharsets.UTF_8)));
    }

    private static void addBaseInfo(String apiTriggerId, String number, String name, DynamicObject obj, String exeJobUser) {
        obj.set(FIELD_NUMBER, number);
        obj.set("name", name);
        obj.set("jobtype", "BIZ");
        obj.set("taskclassname", createDefine("ISC_API_TIMER_TASK"));
        obj.set("classname", ApiTimerTask.class.getName());
        TimerJobUtil.setRunJobUser(exeJobUser, obj);
        obj.set("status", 1);
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_API_TRIGGER_ID, apiTriggerId);
        // Serialised as a one-key JSON object mapping "apiTriggerId" to the trigger id.
        obj.set("params", JSON.toJSONString(params));
    }

    /**
     * Returns the id of the task definition with this number. The definition is created only when
     * none exists, so later calls reuse it.
     */
    private static String createDefine(String number) {
        QFilter filter = new QFilter(FIELD_NUMBER, "=", number);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(ENTITY_SCH_TASKDEFINE, "id", new QFilter[]{filter});
        if (task != null) {
            return (String) task.getPkValue();
        }
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_SCH_TASKDEFINE);
        // A new definition gets an id hashed from a random UUID. It declares one String parameter
        // named apiTriggerId, handled by ApiTimerTask.
        obj.set("id", Hash.mur2base64(new Object[]{UUID.randomUUID()}));
        obj.set(FIELD_NUMBER, number);
        obj.set("name", "集成云服务编排定时启动任务");
        obj.set("classname", ApiTimerTask.class.getName());
        obj.set("appid", "iscb");
        DynamicObjectCollection params = obj.getDynamicObjectCollection("paramentry");
        DynamicObject param = new DynamicObject(params.getDynamicObjectType());
        param.set("paramname", PARAM_API_TRIGGER_ID);
        //String类型
        param.set("paramtype", "1");
        params.add(param);
        CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_TASKDEFINE, new DynamicObject[]{obj}, OperateOption.create()));
        return (String) obj.getPkValue();
    }

    private static void addParamEntry(String apiTriggerId, DynamicObject obj) {
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
        // Cleared first so re-saving an existing job leaves exactly one apiTriggerId entry.
        entries.clear();
        DynamicObject param = new DynamicObject(entries.getDynamicObjectType());
        param.set("paramname", PARAM_API_TRIGGER_ID);
        param.set("paramvalue", apiTriggerId);
        entries.add(param);
    }

}
