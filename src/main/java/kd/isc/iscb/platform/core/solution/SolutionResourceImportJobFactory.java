/*
 * Registers SOLUTION_IMPORT and restores import jobs from the title alone; the parameter is unused
 * because the job uses a fixed package path.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class SolutionResourceImportJobFactory implements JobFactory {

    @Override
    public String getType() {
        return "SOLUTION_IMPORT";
    }

	@Override
	public Job restore(String title, String param) {
		return new SolutionResourceImportJob(title);
	}

}
