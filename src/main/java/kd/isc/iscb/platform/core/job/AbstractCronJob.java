/*
 * Runs a job on a Quartz cron schedule until an expiry time. Each run increments the count and
 * executes the subclass run(). It then computes the next fire time from the current clock and
 * resubmits itself to JobEngine, or logs a warning when there is no next time or it is not before
 * expireTime.
 */
package kd.isc.iscb.platform.core.job;

import java.text.ParseException;
import java.util.Date;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.misc.log.Logger;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

import org.quartz.CronExpression;

/**
 * @see org.quartz.CronExpression
 */
public abstract class AbstractCronJob implements Job {

    private long count;     // 执行次数
    private CronExpression cronExe;
    private String schedule;
    private long expireTime;

    public AbstractCronJob(String schedule, long count, long expireTime) {
        this.schedule = schedule;
        this.count = count;
        this.expireTime = expireTime;
        try {
            // A schedule that cannot be parsed fails construction, rethrown through D.e.
            this.cronExe = new CronExpression(schedule);
        } catch (ParseException ignored) {
            throw D.e(ignored);
        }
    }

    public long getCount() {
        return this.count;
    }

    public long getExpireTime() {
        return this.expireTime;
    }

    public String getSchedule() {
        return this.schedule;
    }

    @Override
    public final Job.Returns runX() {
        this.count++;
        try {
            run();
            return Returns.DEFAULT;
        } finally {
            // Because this runs in finally, rescheduling happens even when run() throws, and the
            // exception still propagates. The next time is taken after the moment run() ends, so
            // fire times that passed during a long run are skipped.
            Date t = cronExe.getNextValidTimeAfter(new Date(System.currentTimeMillis()));
            if (t != null && t.getTime() < this.expireTime) {
                JobEngine.submit(this, D.t(t.getTime()));
            } else {
                LoggerFactory lf = (LoggerFactory) LoggerFactory.REF.get();
                Logger logger = lf.getLogger(AbstractCronJob.class);
                logger.warn("根据表达式" + this.schedule + "，当前任务" + this.getTitle() + ":" + this.getOwnerId() + "已过期：" + t);
            }
        }
    }

}
