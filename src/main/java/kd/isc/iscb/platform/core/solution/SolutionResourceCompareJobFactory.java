/*
 * Registers the SOLUTION_COMPARE job type, ties it to the isc_resource_compare entity and rebuilds
 * a SolutionResourceCompareJob from the stored title and parameter string.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class SolutionResourceCompareJobFactory implements JobFactory {

    @Override
    public String getType() {
        return "SOLUTION_COMPARE";
    }

    @Override
    public String getOwnerEntity() {
        return "isc_resource_compare";
    }

	@Override
	public Job restore(String title, String param) {
		return new SolutionResourceCompareJob(title, param);
	}

}
