/*
 * A resource import job for resource-center deployment that keeps AbstractResourceImportJob's
 * behaviour and names ResourceCenterDeployJobFactory as the factory that restores it.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.imp.AbstractResourceImportJob;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 资源中心部署;
 */
public class ResourceCenterDeployJob extends AbstractResourceImportJob {

	public static final JobFactory FACTORY = new ResourceCenterDeployJobFactory();

	public ResourceCenterDeployJob(long id, String title) {
		super(id, title);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

}
