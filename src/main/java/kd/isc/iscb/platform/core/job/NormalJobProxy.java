/*
 * Proxy for a job typed as an ordinary Task; AbstractJobProxy does all the work.
 */
package kd.isc.iscb.platform.core.job;

import kd.isc.iscb.platform.core.task.Task;

final class NormalJobProxy extends AbstractJobProxy implements Task {

	NormalJobProxy(String account, long jobId, Job job) {
		super(account, jobId, job);
	}

}
