/*
 * Registers health check jobs under the type ISC_HEALTH_CHECK and rebuilds them from stored
 * strings.
 */
package kd.isc.iscb.platform.core.rc.job;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class CheckHealthJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "ISC_HEALTH_CHECK";
	}

	@Override
	public Job restore(String title, String param) {
		// The arguments are swapped to match the constructor's (params, title) order.
		return new CheckHealthJob(param, title);
	}

}
