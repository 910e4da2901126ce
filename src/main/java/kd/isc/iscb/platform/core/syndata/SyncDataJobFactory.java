/*
 * Rebuilds a SyncDataJob of type SYNC_DATA from its stored title and parameter, parsing the
 * parameter back to the long id that getParam wrote.
 */
package kd.isc.iscb.platform.core.syndata;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

class SyncDataJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "SYNC_DATA";
	}

	@Override
	public Job restore(String title, String param) {
		return new SyncDataJob(D.l(param), title);
	}

}
