/*
 * Rebuilds a CountFailedEventJob from its stored title and param, registered under the job type
 * EVENT_REFRESH.
 */
package kd.isc.iscb.platform.core.log;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 异步刷新事件触发失败汇总任务
 */

public class CountFailedEventJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "EVENT_REFRESH";
	}

	@Override
	public Job restore(String title, String param) {

		return new CountFailedEventJob(title, param);
	}
}
