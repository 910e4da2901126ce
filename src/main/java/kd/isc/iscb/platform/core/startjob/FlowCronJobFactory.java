/*
 * Rebuilds FlowCronJob instances from the JSON written by FlowCronJob.getParam, under the type
 * "FLOW_CRON" with isc_service_flow as owner entity.
 */
package kd.isc.iscb.platform.core.startjob;

import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 服务流程：cron表达式
 *
 */
public class FlowCronJobFactory implements JobFactory {

    @Override
    public String getType() {
        return "FLOW_CRON";
    }

    /**
     * The title parameter is ignored; all five values, title included, are read from the JSON keys
     * that getParam writes.
     */
    @Override
    public Job restore(String title, String param) {
        Map<Object, Object> params = (Map<Object, Object>) Json.toObject(param);
        long id = D.l(params.get("id"));
        String tit = D.s(params.get("title"));
        String schedule = D.s(params.get("schedule"));
        long count = D.l(params.get("count"));
        long expireTime = D.l(params.get("expireTime"));
        return new FlowCronJob(schedule, count, id, tit, expireTime);
    }

    @Override
    public String getOwnerEntity() {
        return Const.ISC_SERVICE_FLOW;
    }
}
