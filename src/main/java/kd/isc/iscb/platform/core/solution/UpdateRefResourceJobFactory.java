/*
 * Registers the UPDATE_REF job type, ties those jobs to the isc_solution_center_m entity, and
 * rebuilds an UpdateRefResourceJob from a stored title and param so a saved job can be restored.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class UpdateRefResourceJobFactory implements JobFactory {

	/* (non-Javadoc)
	 * @see kd.isc.iscb.platform.core.job.JobFactory#getType()
	 */
	@Override
	public String getType() {
		return "UPDATE_REF";
	}
	
	/* (non-Javadoc)
	 * @see kd.isc.iscb.platform.core.job.JobFactory#getOwnerEntity()
	 */
	@Override
	public String getOwnerEntity() {
		return "isc_solution_center_m";
	}

	/* (non-Javadoc)
	 * @see kd.isc.iscb.platform.core.job.JobFactory#restore(java.lang.String, java.lang.String)
	 */
	@Override
	public Job restore(String title, String param) {
		return new UpdateRefResourceJob(title, param);
	}

}
