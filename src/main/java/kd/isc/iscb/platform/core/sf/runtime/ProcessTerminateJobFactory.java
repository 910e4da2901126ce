/*
 * Rebuilds ProcessTerminateJob instances from stored JSON parameters under job type SF_PROC_ABORT,
 * owned by isc_sf_proc_inst.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.misc.Json;

class ProcessTerminateJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "SF_PROC_ABORT";
	}

	@Override
	public Job restore(String title, String param) {
		// The cast requires param to be a JSON object.
		Map<String, Object> params = (Map<String, Object>) Json.toObject(param);
		return new ProcessTerminateJob(title, params);
	}

	@Override
	public String getOwnerEntity() {
		return "isc_sf_proc_inst";
	}
}
