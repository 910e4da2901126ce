/*
 * Turns a TimerWaitingJob's fields into a JSON parameter string and rebuilds the job from that
 * string. It registers under the job type SF_TIMER_WAITING, owned by the isc_sf_proc_inst entity.
 * The private constructor leaves INSTANCE as the only instance.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class TimerWaitingJobFactory implements JobFactory {
	public static final JobFactory INSTANCE = new TimerWaitingJobFactory();
	private static final String EXECUTION = "e";
	private static final String PROCESS = "p";
	private static final String INDEX = "i";

	private TimerWaitingJobFactory() {
	}

	@Override
	public String getType() {
		return "SF_TIMER_WAITING";
	}

	@Override
	public Job restore(String title, String param) {
		// Reads the same keys that toString writes. Both methods must change together, or jobs
		// already stored with the old keys will not restore their fields.
		Map<?, ?> map = (Map<?, ?>) Json.toObject(param);
		int index = D.i(map.get("i"));
		long procInstId = D.l(map.get("p"));
		String executionId = D.s(map.get("e"));
		boolean isLight = D.x(map.get("light"));
		long jobMutex = D.l(map.get("job_mutex"));
		return new TimerWaitingJob(title, index, procInstId, executionId, isLight, jobMutex);
	}

	/**
	 * Stores the index, process instance id, execution id, light flag and mutex under "i", "p",
	 * "e", "light" and "job_mutex". Example: index 1 and instance 42 yield a map with i=1 and p=42
	 * before JSON encoding.
	 */
	static String toString(int index, long procInstId, String executionId, boolean isLight, long jobMutex) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("i", index);
		map.put("p", procInstId);
		map.put("e", executionId);
		map.put("light", isLight);
		map.put("job_mutex", jobMutex);
		return Json.toString(map, true);
	}

	@Override
	public String getOwnerEntity() {
		return "isc_sf_proc_inst";
	}
}
