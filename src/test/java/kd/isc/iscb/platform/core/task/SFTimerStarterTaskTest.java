/*
 * Releases a timer flow whose start node leads to a waiting node, then runs the flow's host job
 * twice by hand through ScheduleManager. The first run leaves one instance Waiting. The second
 * run, made while that instance still waits, must add an Ignored instance. The class setup notes
 * whether ISC_SF_TIMER_TASK was already defined, so cleanUp removes it only when the run created
 * it.
 */
package kd.isc.iscb.platform.core.task;

import static kd.isc.iscb.platform.core.sf.SfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.sf.SfFixture;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/** The host's run of a timer-started flow while its last instance still waits is not started again: an Ignored instance notes it. */
public class SFTimerStarterTaskTest {
	private static boolean taskDefined;

	@BeforeClass
	public static void setUp() throws Exception {
		TestHost.startEngine();
		// True when the task definition existed before the test; cleanUp then keeps it.
		taskDefined = !TestHost.query("SELECT fid FROM t_sch_taskdefine WHERE fnumber = 'ISC_SF_TIMER_TASK'").isEmpty();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		SfFixture.cleanUp();
		if (!taskDefined) {
			// Parameter rows go first because their subquery finds the definition by number.
			TestHost.update("DELETE FROM t_sch_taskdefine_param WHERE fid IN (SELECT fid FROM t_sch_taskdefine WHERE fnumber = 'ISC_SF_TIMER_TASK')");
			TestHost.update("DELETE FROM t_sch_taskdefine WHERE fnumber = 'ISC_SF_TIMER_TASK'");
		}
	}

	@Test
	public void runWhileAnInstanceWaitsIsIgnored() throws Exception {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		// The cron fires daily at 03:00 and the end lies in 2099, so the test drives the job
		// itself with runJob.
		node(d, "start", "TimerStarter", "cron_expr", "0 0 3 * * ?", "start_time", "2020-01-01 00:00:00", "end_time", "2099-12-31 00:00:00",
				"interval", "0");
		// The waiting node keeps the first instance in Waiting while the second run starts.
		node(d, "wait", "TimerWaiting", "waiting_schedule", "TimeSpan(1)", "condition", "true");
		link(d, "start", "wait", null);
		long released = release("SFTimerStarterTaskTest", "TIMER", d, new long[0]);
		ScheduleManager host = ServiceFactory.getService(ScheduleManager.class);
		// The host job's number is built from the released flow's id.
		String job = "iscb-sf-" + lastFlow();

		host.runJob(job);
		List<DataRow> procs = TestHost.query("SELECT fid FROM t_isc_sf_proc_inst WHERE freleased_flow = ?", released);
		assertEquals(1, procs.size());
		// The first run must reach Waiting before the second run, or nothing would be waiting yet.
		assertEquals("Waiting", waitFor(D.l(procs.get(0).get("fid")), "Waiting"));

		host.runJob(job);
		// Rows are ordered by creation time, so index 1 is the instance made by the second run.
		procs = TestHost.query("SELECT fstate, fcontext FROM t_isc_sf_proc_inst WHERE freleased_flow = ? ORDER BY fcreated_time", released);
		assertEquals(2, procs.size());
		assertEquals("Ignored", D.s(procs.get(1).get("fstate")));
		// The Ignored instance's context holds the note that contains looks for, and the context
		// is shown if it is missing.
		assertTrue(D.s(procs.get(1).get("fcontext")), D.s(procs.get(1).get("fcontext")).contains("忽略"));
	}
}
