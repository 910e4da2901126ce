/*
 * Turns a cron expression into a scheduled job and removes it again. enable finds the first fire
 * time after the later of now and the start time and checks it against the expiry. It then submits
 * a FlowCronJob, TriggerCronJob or ApiCronJob to JobEngine, chosen by owner entity type. disable
 * drops an owner's jobs only when none of them is running or waiting, and isIscScheduleEnable
 * reads a per-tenant switch.
 */
package kd.isc.iscb.platform.core.startjob;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

import org.quartz.CronExpression;

/**
 * 
 * 定时任务的util
 *
 */
public class CronJobUtil implements Const {

    /**
     * 是否启用cron调度的参数
     */
    public static final String IS_ISC_SCHEDULE_ENABLE = "IS_ISC_SCHEDULE_ENABLE";

    /**
     * 启用cron调度
     *
     * @param type     所属单据类型
     * @param cron     cron表达式
     * @param expire   过期时间
     * @param id       cronJob ownerId
     * @param title    cronJob标识
     * @param creator  创建人
     */
    public static void enable(String type, String cron, Timestamp start, Timestamp expire, long id, String title, long creator) {
        Timestamp scheduledTime = getNextTimestamp(cron, start);
        long expireTime = getExpireTime(expire);
        // Nothing is submitted when the first fire time is not before the expiry, or when type
        // matches none of the three constants; a submitted job starts with count 1.
        if (scheduledTime.getTime() < expireTime) {
            if (ISC_SERVICE_FLOW.equals(type)) {
                Job job = new FlowCronJob(cron, 1, id, title, expireTime);
                JobEngine.submitX(job, scheduledTime, creator);
            } else if (ISC_DATA_COPY_TRIGGER.equals(type)){
                Job job = new TriggerCronJob(cron, 1, id, title, expireTime);
                JobEngine.submitX(job, scheduledTime, creator);
            } else if (ISC_CALL_API_BY_TIMER.equals(type)){
                Job job = new ApiCronJob(cron, 1, id, title, expireTime);
                JobEngine.submitX(job, scheduledTime, creator);
            }
        }
    }

    /**
     * A null expiry means effectively never: the calendar keeps today's time of day but moves to
     * 31 December 9999 in the default time zone.
     */
    private static long getExpireTime(Timestamp expire) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(9999, Calendar.DECEMBER, 31);
        return expire != null ? expire.getTime() : calendar.getTime().getTime();
    }

    /**
     * 判断cron调度是否启用
     */
    public static boolean isIscScheduleEnable() {
        String tenantId = RequestContext.get().getTenantId();
        return D.x(SystemPropertyUtils.getProptyByTenant(IS_ISC_SCHEDULE_ENABLE, tenantId));
    }

    private static Timestamp getNextTimestamp(String cron, Timestamp start) {
        CronExpression cronEx = null;
        try {
            cronEx = new CronExpression(cron);
        } catch (ParseException ignored) {
        }
        assert cronEx != null;
        // The search starts from the later of now and start, so a past start is ignored. For
        // example, start at 10:00 tomorrow with cron "0 0 * * * ?" gives 11:00 tomorrow, because
        // getNextValidTimeAfter returns a time strictly after the given date.
        long time = start != null ? Math.max(System.currentTimeMillis(), start.getTime()) : System.currentTimeMillis();
        Date date = new Date(time);
        Date after = cronEx.getNextValidTimeAfter(date);
        return D.t(after.getTime());
    }

    /**
     * 禁用cron调度
     * @param id ownerId
     */
    public static void disable(long id) {
        if (JobEngine.existsRunningJobWithOwnerId(id)) {
            throw new IscBizException("当前存在执行中或等待中的关联任务，请等待后台任务执行完成或撤销该任务后，进行启用/禁用操作。任务的ownerId是：" + id);
        }
        JobEngine.dropNoRunningJobByOwnerId(id);
    }

}
