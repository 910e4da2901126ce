/*
 * A resource import job, built from a numeric id and a title, whose only addition is the shared
 * deploy factory, so stored deploy jobs restore as this type.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.imp.AbstractResourceImportJob;
import kd.isc.iscb.platform.core.job.JobFactory;

public class SolutionResourceDeployJob extends AbstractResourceImportJob {
	public static final JobFactory FACTORY = new SolutionResourceDeployJobFactory();
	
    public SolutionResourceDeployJob(long id, String title) {
        super(id, title);
    }

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

}
