/*
 * Rebuilds IscEventJob instances of type ISC_HUB_EVT from their saved title and parameter, the
 * parameter being the event log id as text.
 */
package kd.isc.iscb.platform.core.connector.ischub.job;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

public class IscEventJobFactory implements JobFactory
{
	public String getType()
	{
		return "ISC_HUB_EVT";
	}

	public Job restore(String title, String param)
	{
		return new IscEventJob(title, D.l(param));
	}

	public String getOwnerEntity()
	{
		return "isc_res_evt_log";
	}
}
