/*
 * Rebuilds resource-center deployment jobs of type RESOURCE_DEPLOY owned by isc_resouce_center;
 * restore parses the stored param as the job's long id.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

/**
 *  资源中心部署;
 */
public class ResourceCenterDeployJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "RESOURCE_DEPLOY";
	}

	@Override
	public String getOwnerEntity() {
		return "isc_resouce_center";
	}

	@Override
	public Job restore(String title, String param) {
		return new ResourceCenterDeployJob(D.l(param), title);
	}

}
