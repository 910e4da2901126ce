/*
 * Names the event-waiting job type and rebuilds a job from its stored title and parameter, which
 * getParam writes as the decimal hash code.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

class EventWaitingJobFactory implements JobFactory {
    @Override
    public String getType() {
        return "SF_EVENT_WAITING";
    }

    @Override
    public Job restore(String title, String param) {
        return new EventWaitingJob(D.i(param), title);
    }
}
