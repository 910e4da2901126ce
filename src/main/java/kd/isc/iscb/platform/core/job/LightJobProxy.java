/*
 * Proxy for a job typed as a LightTask; construction passes straight to AbstractJobProxy.
 */
package kd.isc.iscb.platform.core.job;

import kd.isc.iscb.platform.core.task.LightTask;

final class LightJobProxy extends AbstractJobProxy implements LightTask {

	public LightJobProxy(String account, long jobId, Job job) {
		super(account, jobId, job);
	}

}
