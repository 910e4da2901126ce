/*
 * Saves a self-type database link and three queued events, two of them failed. It then runs
 * CountFailedEventJob through JobEngine and reads the link's rows from t_isc_event_statistics. The
 * expected count is read from t_iscb_con_evt_que and covers every failed row on the self hub, so
 * failed events from elsewhere are included too. countJob makes the local instance master before
 * submitting. @After clears the events, statistics, link rows, and every job row with this job's
 * owner, including any next run the job scheduled.
 */
package kd.isc.iscb.platform.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.launcher.Launcher;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.misc.Hash;

/** The failed-event statistics job (EVENT_REFRESH) counts the failed events of the self link into T_ISC_EVENT_STATISTICS. */
public class CountFailedEventJobTest {
	private long link, jobId;

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_iscb_con_evt_que WHERE fentity = 'CountFailedEventJobTest'");
		TestHost.update("DELETE FROM t_isc_event_statistics WHERE fdblink = ?", link);
		TestHost.update("DELETE FROM t_isc_database_link WHERE fid = ?", link);
		TestHost.update("DELETE FROM t_isc_database_link_l WHERE fid = ?", link);
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fid = ? OR fjob_owner = ?", jobId, Math.abs(Hash.mur("CountFailedEventJob")));
	}

	/** Saves the self link and its events 1, 2 (failed) and 3; returns how many failed events the self link has. */
	private long saveLinkAndEvents() throws Exception {
		// Both tests pass through here first, so the engine is running before the link is saved.
		TestHost.startEngine();
		Map<String, Object> m = new HashMap<>();
		m.put("number", "CountFailedEventJobTest");
		m.put("name", "CountFailedEventJobTest");
		m.put("database_type", "self");
		m.put("current_account", RequestContext.get().getAccountId());
		link = (Long) Launcher.save("isc_database_link", m).getSuccessPkIds().get(0);
		try (Connection cn = TestHost.connect()) {
			// The last argument is set for events 1 and 2 and null for event 3. The count below
			// expects only the first two to be stored as failed.
			EventBindingUtil.saveEventArgs(cn, "CountFailedEventJobTest", "save", "1", "{self}", "DataCopyTrigger", 1, "{}", "failed");
			EventBindingUtil.saveEventArgs(cn, "CountFailedEventJobTest", "save", "2", "{self}", "DataCopyTrigger", 1, "{}", "failed");
			EventBindingUtil.saveEventArgs(cn, "CountFailedEventJobTest", "save", "3", "{self}", "DataCopyTrigger", 1, "{}", null);
		}
		// Counts every failed row on the self hub, not just these three, because the job's totals
		// include any others present.
		return ((Number) TestHost.query("SELECT count(*) c FROM t_iscb_con_evt_que WHERE fstate = 'F' AND fisc_hub = '{self}'").get(0).get("c")).longValue();
	}

	/** Runs the job; returns the link's statistics rows, the 1-day one first. */
	private List<DataRow> countJob() throws Exception {
		JobEngine.setMaster(TaskManager.getInstanceId()); // as JobServerMonitor elects it on a one-server cluster
		// Checks the precondition, so a failure here points at mastership rather than at the job.
		assertTrue(JobEngine.isMaster());
		jobId = JobEngine.submit(new CountFailedEventJob("CountFailedEventJobTest", "1"));
		assertEquals("COMPLETE", TestHost.waitForJob(jobId));
		// fdate_range is compared as text, so ordering puts "1" first. Exactly two rows are
		// expected for the link.
		List<DataRow> rows = TestHost.query("SELECT fdate_range, ffail_total, ferror FROM t_isc_event_statistics WHERE fdblink = ? ORDER BY fdate_range", link);
		assertEquals(rows.toString(), 2, rows.size());
		assertEquals("1", rows.get(0).get("fdate_range"));
		return rows;
	}

	@Test
	public void countsFailedEventsOfSelfLink() throws Exception {
		long failed = saveLinkAndEvents();
		List<DataRow> rows = countJob();
		// Every event was just created, so both windows see all of the failed ones.
		assertEquals(failed, ((Number) rows.get(0).get("ffail_total")).longValue());
		assertEquals(failed, ((Number) rows.get(1).get("ffail_total")).longValue());
	}

	/** An event failed 30 hours ago counts for the last 7 days, not for the last day. */
	@Test
	public void oneDayCountLeavesOutEventOfYesterday() throws Exception {
		long failed = saveLinkAndEvents();
		// 30 × 3,600,000 = 108,000,000 ms, so event 1 becomes 30 hours old: outside one day,
		// inside seven.
		TestHost.update("UPDATE t_iscb_con_evt_que SET fcreated_time = ? WHERE fentity = 'CountFailedEventJobTest' AND fboid = '1'",
				System.currentTimeMillis() - 30 * 3600000L);
		List<DataRow> rows = countJob();
		// One fewer in the one-day row, because event 1 drops out of it.
		assertEquals(failed - 1, ((Number) rows.get(0).get("ffail_total")).longValue());
		assertEquals(failed, ((Number) rows.get(1).get("ffail_total")).longValue());
	}
}
