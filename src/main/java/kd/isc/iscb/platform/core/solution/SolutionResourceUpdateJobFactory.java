/*
 * Registers SOLUTION_UPDATE and restores an update job from its title and JSON parameter, which
 * the job constructor parses and loads records from.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class SolutionResourceUpdateJobFactory implements JobFactory {

    @Override
    public String getType() {
        return "SOLUTION_UPDATE";
    }

	@Override
	public Job restore(String title, String param) {
		return new SolutionResourceUpdateJob(title, param);
	}

}
