/*
 * Runs as a recurring daemon task that deletes old rows from the resource event log table. Rows in
 * state C, R or S are deleted once they have gone a day without change, and rows in state F after
 * seven days. Each run deletes once, logs any failure as a warning, and then resubmits itself to
 * the schedule manager with 3600.
 */
package kd.isc.iscb.platform.core.connector.ischub.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Arrays;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DbUtil;

public class EventLogCleaner implements DaemonTask
{
	private static String sql = "DELETE FROM t_isc_res_evt_log WHERE (fstate in ('C','R','S') AND fmodified_time<=?) OR (fstate='F' AND fmodified_time<=?)";
	private String id;

	public EventLogCleaner(String accountId)
	{
		// The account is part of the id, so tasks for different accounts get distinct ids.
		this.id = "HUB_C:" + accountId;
	}

	public void run()
	{
		try
		{
			long now = System.currentTimeMillis();
			// 24 * 3600 * 1000 ms is one day (86,400,000); the seven-day product, 604,800,000,
			// still fits in an int.
			Timestamp t1 = new Timestamp(now - 24 * 3600 * 1000);
			Timestamp t2 = new Timestamp(now - 7 * 24 * 3600 * 1000);
			execute(sql, t1, t2);
		}
		catch (Throwable e)
		{
			logger.warn("EventLogCleaner", e);
		}

		// Sits outside the try, so the task is scheduled again even when the delete throws.
		ScheduleManager.submit(this, 3600);
	}

	private void execute(String sql, Timestamp t1, Timestamp t2)
	{
		Connection cn = TX.getConnection("ISCB", false);
		try
		{
			// 93 is the java.sql.Types code for TIMESTAMP, given once for each of the two
			// parameters.
			DbUtil.executeUpdate(cn, sql,
					Arrays.asList(new Object[] { t1, t2 }),
					Arrays.asList(new Integer[] { Integer.valueOf(93), Integer.valueOf(93) }));
		}
		finally
		{
			DbUtil.close(cn, true);
		}
	}

	public String getId()
	{
		return this.id;
	}

	private static Log logger = LogFactory.getLog(EventLogCleaner.class);
}
