/*
 * Registered under UPDATE_CLOUD_CN_TYPE, it recreates an UpdateCloudCnTypeJob from a stored title
 * and param.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class UpdateCloudCnTypeJobFactory implements JobFactory {
    @Override
    public String getType() {
        return "UPDATE_CLOUD_CN_TYPE";
    }

    @Override
    public Job restore(String title, String param) {
        return new UpdateCloudCnTypeJob(title, param);
    }
}
