/*
 * Registers the UPDATE_CLOUD_SOLUTION_RESOURCE job type with owner entity isc_resouce_center and
 * restores an UpdateResourceListJob from its title and param.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class UpdateResourceListJobFactory implements JobFactory {
	
	@Override
    public String getType() {
        return "UPDATE_CLOUD_SOLUTION_RESOURCE";
    }
	
	@Override
	public String getOwnerEntity() {
		return "isc_resouce_center";
	}

    @Override
    public Job restore(String title, String param) {
        return new UpdateResourceListJob(title, param);
    }
}
