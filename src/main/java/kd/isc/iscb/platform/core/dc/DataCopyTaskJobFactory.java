/*
 * A deprecated factory for job type DATA_COPY that rebuilds a DataCopyTaskJob by parsing the
 * stored parameter back into a long id.
 */
package kd.isc.iscb.platform.core.dc;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

@Deprecated
public class DataCopyTaskJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "DATA_COPY";
	}

	@Override
	public Job restore(String title, String param) {
		return new DataCopyTaskJob(D.l(param), title);
	}

}
