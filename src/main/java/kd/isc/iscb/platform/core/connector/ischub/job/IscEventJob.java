/*
 * Runs as a job that processes one stored hub event log record, identified by its id. run loads
 * the record, parses its payload JSON into a map, and puts any extended info under the
 * "$event_ext_info" key. It passes both to HubEventHandler with the record's trigger type and id.
 * The record is then marked S on success; if anything throws, it is marked F with a message cut to
 * 50 characters and the full error text.
 */
package kd.isc.iscb.platform.core.connector.ischub.job;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.EventLogExtendInfo;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.IscEventLog;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class IscEventJob implements Job
{
	public static final JobFactory FACTORY = new IscEventJobFactory();

	private long iscEventLogId;
	private String title;

	public IscEventJob(String title, long iscEventLogId)
	{
		this.title = title;
		this.iscEventLogId = iscEventLogId;
	}

	/**
	 * The id as text is the saved parameter that IscEventJobFactory.restore parses back into an
	 * equal job.
	 */
	public String getParam()
	{
		return String.valueOf(this.iscEventLogId);
	}

	public String getTitle()
	{
		return this.title;
	}

	public long getOwnerId()
	{
		return this.iscEventLogId;
	}

	public JobFactory getFactory()
	{
		return FACTORY;
	}

	public void run()
	{
		// The load sits before the try, so a failure here propagates and does not mark the record
		// F.
		DynamicObject iscEventLog = (DynamicObject) BusinessDataServiceHelper.loadSingle(Long.valueOf(this.iscEventLogId),
				"isc_res_evt_log");
		try
		{
			Map srcdata = getSrcdata(iscEventLog);

			EventLogExtendInfo extendInfo = IscEventLog.getExtendInfo(iscEventLog);
			Map<String, Object> extendProps = new HashMap();
			if (extendInfo != null)
			{
				extendProps.put("$event_ext_info", extendInfo.toMap());
			}

			HubEventHandler.handle(iscEventLog.getString("trigger_type"), iscEventLog.getLong("trigger_id"), srcdata, extendProps);

			IscEventLog.update(iscEventLog, "S", null, null);
		}
		catch (Throwable e)
		{
			IscEventLog.update(iscEventLog, "F", StringUtil.trim(StringUtil.getCascadeMessage(e), 50), StringUtil.toString(e));
		}
	}

	private Map getSrcdata(DynamicObject iscEventLog)
	{
		// The data field comes first; data_tag is read only when D.s returns null for data.
		String srcDataStr = D.s(iscEventLog.getString("data"));
		if (srcDataStr == null)
		{
			srcDataStr = D.s(iscEventLog.getString("data_tag"));
		}
		return (Map)Json.toObject(srcDataStr);
	}
}
