/*
 * Restores resource parse jobs of type RES_PARSE, owned by isc_dts_imp, reading the saved param as
 * the import header id.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

public class FileResourceParseJobFactory implements JobFactory {
	@Override
	public String getType() {
		return "RES_PARSE";
	}

	@Override
	public String getOwnerEntity() {
		return "isc_dts_imp";
	}

	@Override
	public Job restore(String title, String param) {
		return new FileResourceParseJob(D.l(param), title);
	}
}
