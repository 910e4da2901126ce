/*
 * Names the job type "MappingResultImport" and rebuilds a MappingResultImportJob from stored title
 * and params, passing params first as its constructor expects.
 */
package kd.isc.iscb.platform.core.vc;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class MappingResultImportJobFactory implements JobFactory {
	public String getType() {
		return "MappingResultImport";
	}

	@Override
	public Job restore(String title, String param) {
		return new MappingResultImportJob(param, title);
	}

}
