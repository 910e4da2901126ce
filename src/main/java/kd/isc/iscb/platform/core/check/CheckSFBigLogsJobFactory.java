/*
 * Registers the job type CHECK_SF_BIGLOGS and rebuilds a CheckSFBigLogsJob from its stored title
 * and parameter, starting with fresh scan state.
 */
package kd.isc.iscb.platform.core.check;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class CheckSFBigLogsJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "CHECK_SF_BIGLOGS";
	}

	@Override
	public Job restore(String title, String param) {
		return new CheckSFBigLogsJob(title, param);
	}

}
