/*
 * Schedules an API-trigger call on a cron expression. CronJobUtil.enable creates it, getParam
 * writes its state as JSON, and ApiCronJobFactory.restore reads the same keys back to rebuild it.
 * Each firing hands the stored id to an ApiTimerTask.
 */
package kd.isc.iscb.platform.core.startjob;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.ApiTimerTask;
import kd.isc.iscb.util.misc.Json;

/**
 * 接口触发器：api创建的调度任务
 *
 */
public class ApiCronJob extends AbstractCronJob implements Const {

    public static final JobFactory FACTORY = new ApiCronJobFactory();
    private long id;
    private String title;

    public ApiCronJob(String schedule, long count, long id, String title, long expireTime) {
        super(schedule, count, expireTime);
        this.id = id;
        this.title = title;
    }

    /**
     * These five key names are the contract with ApiCronJobFactory.restore, so renaming one here
     * means that value is no longer restored.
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
        return "ApiCron:" + this.title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public void run() {
        // The task gets the request context current on the executing thread, with the id under the
        // key "apiTriggerId".
        RequestContext current = RequestContext.get();
        ApiTimerTask task = new ApiTimerTask();
        Map<String, Object> params = new HashMap<>(1);
        params.put("apiTriggerId", this.id);
        task.execute(current, params);
    }

    /**
     * The owner id is the trigger id; CronJobUtil.disable uses it to find and drop this job.
     */
    @Override
    public long getOwnerId() {
        return this.id;
    }
}
