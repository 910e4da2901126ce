/*
 * Runs a data-copy trigger on a cron schedule. CronJobUtil.enable creates the job, getParam
 * serialises its five values as JSON for TriggerCronJobFactory.restore, and run passes the trigger
 * id to a DataCopyTask on each firing.
 */
package kd.isc.iscb.platform.core.startjob;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.misc.Json;

/**
 * 触发器：cron表达式
 *
 */
public class TriggerCronJob extends AbstractCronJob implements Const {

    /**
     * One factory instance is shared by every job of this class and returned by getFactory.
     */
    public static final JobFactory FACTORY = new TriggerCronJobFactory();
    private long id;
    private String title;

    public TriggerCronJob(String schedule, long count, long id, String title, long expireTime) {
        super(schedule, count, expireTime);
        this.id = id;
        this.title = title;
    }

    /**
     * These key names are the contract with TriggerCronJobFactory.restore; change both together.
     */
    @Override
    public String getParam() {
        Map<String, Object> param = new HashMap<>(5);
        param.put("id", this.id);
        param.put("schedule", this.getSchedule());
        param.put("title", this.title);
        param.put("count", this.getCount());
        param.put("expireTime", this.getExpireTime());
        return Json.toString(param);
    }

    @Override
    public String getTitle() {
        return "TriggerCron:" + this.title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public void run() {
        // The task receives the request context of the executing thread, with the id under the key
        // "trigger".
        RequestContext current = RequestContext.get();
        DataCopyTask task = new DataCopyTask();
        Map<String, Object> params = new HashMap<>(1);
        params.put("trigger", id);
        task.execute(current, params);
    }

    @Override
    public long getOwnerId() {
        return this.id;
    }
}
