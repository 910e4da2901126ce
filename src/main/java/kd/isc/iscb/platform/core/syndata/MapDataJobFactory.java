/*
 * Rebuilds a MapDataJob by parsing the stored param as the rule id; the MAP_DATA type and owner
 * entity identify these jobs.
 */
package kd.isc.iscb.platform.core.syndata;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

class MapDataJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "MAP_DATA";
	}

	@Override
	public Job restore(String title, String param) {
		return new MapDataJob(D.l(param), title);
	}

	@Override
	public String getOwnerEntity() {
		return "isc_value_conver_rule";
	}
}
