/*
 * A deprecated Job around an execution id. The id is exposed as a string parameter so
 * DataCopyTaskJobFactory can rebuild the job, and run executes a DataCopyThread on the calling
 * thread with first set to true.
 */
package kd.isc.iscb.platform.core.dc;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

@Deprecated
public class DataCopyTaskJob implements Job {
	public static final JobFactory FACTORY = new DataCopyTaskJobFactory();
	private long param;
	private String title;

	public DataCopyTaskJob(long param, String title) {
		this.param = param;
		this.title = title;
	}

	@Override
	public String getParam() {
		return D.s(param);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		new DataCopyThread(param, true).run();
	}
}
