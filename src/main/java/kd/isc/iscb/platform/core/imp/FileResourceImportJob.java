/*
 * Concrete resource import job; every instance reports one shared FileResourceImportJobFactory,
 * which is used to restore jobs of this type.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.JobFactory;

public class FileResourceImportJob extends AbstractResourceImportJob {

	public static final JobFactory FACTORY = new FileResourceImportJobFactory();

	public FileResourceImportJob(long id, String title) {
		super(id, title);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

}
