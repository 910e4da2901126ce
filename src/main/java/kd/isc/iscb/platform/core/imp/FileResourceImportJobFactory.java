/*
 * Registers import jobs under type RES_IMP2 and owner entity isc_dts_imp. It rebuilds a job from
 * its stored title and its param, which is the record-id string that getParam writes.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

public class FileResourceImportJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "RES_IMP2";
	}

	@Override
	public String getOwnerEntity() {
		return "isc_dts_imp";
	}

	@Override
	public Job restore(String title, String param) {
		return new FileResourceImportJob(D.l(param), title);
	}

}
