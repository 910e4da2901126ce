/*
 * Restores RES_IMP jobs, passing the saved param back as the package prefix to import.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class JarResourceImportJobFactory implements JobFactory {
	@Override
	public String getType() {
		return "RES_IMP";
	}

	@Override
	public Job restore(String title, String param) {
		return new JarResourceImportJob(title, param);
	}
}
