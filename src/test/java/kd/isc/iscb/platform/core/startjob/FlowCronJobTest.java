/*
 * Releases a TimerStarter flow with the switch property on and follows the FLOW_CRON job instances
 * it submits until the flow's end time has passed. The flow id is kept in a field so that cleanUp
 * can delete its job instances and clear the property after the test, before SfFixture removes the
 * flow data.
 */
package kd.isc.iscb.platform.core.startjob;

import static kd.isc.iscb.platform.core.sf.SfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.sf.SfFixture;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/** With IS_ISC_SCHEDULE_ENABLE, releasing a TimerStarter flow submits FLOW_CRON jobs that run the flow at each fire time until its end. */
public class FlowCronJobTest {
	/**
	 * The owner id of the job instances, set from lastFlow after the release.
	 */
	private long flow;

	@BeforeClass
	public static void setUp() {
		TestHost.startEngine();
	}

	@After
	public void cleanUp() throws Exception {
		System.clearProperty(CronJobUtil.IS_ISC_SCHEDULE_ENABLE);
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fjob_owner = ?", flow);
		SfFixture.cleanUp();
	}

	@Test
	public void releasedTimerFlowRunsAtEachFireTimeUntilItsEnd() throws Exception {
		System.setProperty(CronJobUtil.IS_ISC_SCHEDULE_ENABLE, "true");
		// The end is cut to a whole second and moved 4 s ahead; for example, 12:00:00.700 gives
		// 12:00:04.000, so the every-second cron fires a few times before the end and the size
		// check allows 2 to 5.
		long end = System.currentTimeMillis() / 1000 * 1000 + 4000;
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		// The start time lies in the past, so within the test only the end time limits the fires.
		node(d, "start", "TimerStarter", "cron_expr", "* * * * * ?", "start_time", "2020-01-01 00:00:00", "end_time",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Timestamp(end)), "interval", "0");
		node(d, "set", "Script", "script", "y = 5;");
		link(d, "start", "set", null);
		long released = release("FlowCronJobTest", "TIMER", d, new long[0], new Object[] { "y", simpleType("integer"), false, true });
		flow = lastFlow();
		// No host job iscb-sf-<flow> may exist: with the switch on, the flow is not handed to the
		// host scheduler.
		assertTrue(TestHost.query("SELECT fid FROM t_sch_job WHERE fnumber = ?", "iscb-sf-" + flow).isEmpty());

		List<DataRow> jobs = null;
		for (long t = System.currentTimeMillis() + 10000; System.currentTimeMillis() < t; Thread.sleep(200)) {
			jobs = TestHost.query("SELECT fstate, ftype, fremark FROM t_isc_job_inst WHERE fjob_owner = ?", flow);
			// Waits half a second past the end before checking that all jobs are COMPLETE, so the
			// job of the last fire is already in the table.
			if (System.currentTimeMillis() > end + 500 && jobs.stream().allMatch(r -> "COMPLETE".equals(D.s(r.get("fstate"))))) {
				break;
			}
		}
		assertTrue(String.valueOf(jobs), jobs.size() >= 2 && jobs.size() <= 5);
		for (DataRow r : jobs) {
			assertEquals("FLOW_CRON", D.s(r.get("ftype")));
			assertEquals(String.valueOf(r.get("fremark")), "COMPLETE", D.s(r.get("fstate")));
		}
		List<DataRow> procs = TestHost.query("SELECT fstate, fcontext_tag FROM t_isc_sf_proc_inst WHERE freleased_flow = ?", released);
		// Each job ran the released flow once, so process instances and jobs match one to one.
		assertEquals(jobs.size(), procs.size());
		for (DataRow p : procs) {
			assertEquals("Complete", D.s(p.get("fstate")));
		}
	}
}
