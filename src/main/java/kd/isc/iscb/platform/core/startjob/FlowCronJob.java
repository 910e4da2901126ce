/*
 * Runs a released service flow on a cron schedule. CronJobUtil.enable creates the job, and
 * getParam stores its state as JSON for FlowCronJobFactory.restore. On each firing, run resolves
 * the released version of the flow owned by id and executes it inside a timer trace, with a
 * connection pool open for the duration.
 */
package kd.isc.iscb.platform.core.startjob;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 服务流程：cron表达式
 *
 */
public class FlowCronJob extends AbstractCronJob implements Const {

    public static final JobFactory FACTORY = new FlowCronJobFactory();
    private long id;
    private String title;

    public FlowCronJob(String schedule, long count, long id, String title, long expireTime) {
        super(schedule, count, expireTime);
        this.id = id;
        this.title = title;
    }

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
        return "FlowCron:" + this.title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public void run() {
        // All of the work runs within TraceStack.trace, with Caller.Timer recorded as the caller.
        TraceStack.trace(Caller.Timer, new TraceTask() {
            @Override
            public void run() {
                // The pool is created before the flow lookup and disposed in finally, so it is
                // released even when the lookup or the flow throws.
                DataSourceResource.createConnectionPool();
                try {
                    long releasedFlowId = ServiceFlowParser.findReleasedFlowId(FlowCronJob.this.id);
                    // The flow is started with no positional arguments and an empty map.
                    ServiceFlowEngine.createAndExecute(releasedFlowId,
                            new Object[0], Collections.emptyMap());
                } finally {
                    DataSourceResource.disposeConnectionPool();
                }
            }
        });
    }

    @Override
    public long getOwnerId() {
        return id;
    }
}
