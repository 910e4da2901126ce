/*
 * Each test either sets the switch property or leaves it unset, makes a trigger for the script API
 * created once per class, and enables it. It then looks in both places a job can land: ISC job
 * instances, found by cronJobs, and host job and schedule rows, found by hostJobs. The trigger id
 * is kept in an instance field so that cleanUp can disable it and remove its rows from both places
 * after every test. Clearing the property there lets the next test start with the switch off. The
 * class setup notes whether the host task definition existed, so dropApi removes it only if it was
 * created during the run.
 */
package kd.isc.iscb.platform.core.startjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.api.ApiTimerTriggerUtil;
import kd.isc.iscb.platform.core.api.TimerParam;
import kd.isc.iscb.platform.core.task.ScriptApiFixture;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

/**
 * An API timer trigger runs through the ISC cron jobs (API_CRON in t_isc_job_inst) when the tenant property
 * IS_ISC_SCHEDULE_ENABLE is on, else through the host's scheduler (sch_job / sch_schedule running ApiTimerTask).
 */
public class CronJobSwitchTest {
	private static final String NUM = "CronJobSwitchTest_add";
	private static long api;
	/**
	 * True when ISC_API_TIMER_TASK was defined before these tests; dropApi then leaves it in
	 * place.
	 */
	private static boolean taskDefined;
	private long trigger;

	@BeforeClass
	public static void setUp() throws Exception {
		TestHost.startEngine();
		api = ScriptApiFixture.newScriptApi(NUM);
		taskDefined = !TestHost.query("SELECT fid FROM t_sch_taskdefine WHERE fnumber = 'ISC_API_TIMER_TASK'").isEmpty();
	}

	@AfterClass
	public static void dropApi() throws Exception {
		ScriptApiFixture.delete(api, 0);
		if (!taskDefined) {
			// The parameter rows go first because their subquery finds the definition by number,
			// which would match nothing once the definition is deleted.
			TestHost.update("DELETE FROM t_sch_taskdefine_param WHERE fid IN (SELECT fid FROM t_sch_taskdefine WHERE fnumber = 'ISC_API_TIMER_TASK')");
			TestHost.update("DELETE FROM t_sch_taskdefine WHERE fnumber = 'ISC_API_TIMER_TASK'");
		}
	}

	@After
	public void cleanUp() throws Exception {
		// Without this a later test would still see the switch on;
		// switchOffHandsTheTriggerToTheHostScheduler sets nothing and relies on it being off.
		System.clearProperty(CronJobUtil.IS_ISC_SCHEDULE_ENABLE);
		ApiTimerTriggerUtil.disableTrigger(String.valueOf(trigger));
		// The host job number is derived from the trigger id the same way as in hostJobs, so both
		// find the same rows.
		String number = "iscb-api-" + Hash.md5i64(String.valueOf(trigger).getBytes(StandardCharsets.UTF_8));
		TestHost.update("DELETE FROM t_sch_schedule WHERE fnumber = ?", number);
		// Job parameters go before the job row, which their subquery reads.
		TestHost.update("DELETE FROM t_sch_job_param WHERE fid IN (SELECT fid FROM t_sch_job WHERE fnumber = ?)", number);
		TestHost.update("DELETE FROM t_sch_job WHERE fnumber = ?", number);
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fjob_owner = ?", trigger);
		TestHost.update("DELETE FROM t_iscb_apic_log WHERE fapi = ?", api);
		ScriptApiFixture.delete(0, trigger);
	}

	private static List<DataRow> cronJobs(long owner) throws Exception {
		// Rows are ordered by scheduled time so that index i is the (i + 1)-th fire; the run test
		// checks each row against that order.
		return TestHost.query("SELECT fstate, ftype, fparam, fscheduled_time, fstarted_time FROM t_isc_job_inst WHERE fjob_owner = ? ORDER BY fscheduled_time", owner);
	}

	private static List<DataRow> hostJobs(long owner) throws Exception {
		String number = "iscb-api-" + Hash.md5i64(String.valueOf(owner).getBytes(StandardCharsets.UTF_8));
		// The query returns one row per schedule of the host job; the schedule's fstatus is
		// aliased to fsstatus so that both statuses can be read.
		return TestHost.query("SELECT j.fstatus, j.fclassname, s.fplan, s.fstatus AS fsstatus FROM t_sch_job j JOIN t_sch_schedule s ON s.fjob = j.fid WHERE j.fnumber = ?", number);
	}

	@Test
	public void switchOnSubmitsACronJobAtTheNextFireTime() throws Exception {
		System.setProperty(CronJobUtil.IS_ISC_SCHEDULE_ENABLE, "true");
		trigger = ScriptApiFixture.newApiTrigger("CronJobSwitchTest_on", api, NUM, 1, 2);
		// This expression (seconds first, year last) fires only at 2099-01-01 00:00:00, so the job
		// stays WAITING throughout the test.
		ApiTimerTriggerUtil.enableTrigger(String.valueOf(trigger), "CronJobSwitchTest_on", null, new TimerParam("0 0 0 1 1 ? 2099", null, null, null));
		List<DataRow> jobs = cronJobs(trigger);
		assertEquals(1, jobs.size());
		assertEquals("API_CRON", D.s(jobs.get(0).get("ftype")));
		assertEquals("WAITING", D.s(jobs.get(0).get("fstate")));
		assertEquals(Timestamp.valueOf("2099-01-01 00:00:00"), D.t(jobs.get(0).get("fscheduled_time")));
		assertTrue(hostJobs(trigger).isEmpty());
		ApiTimerTriggerUtil.disableTrigger(String.valueOf(trigger));
		// Disabling the trigger removes its waiting job instance.
		assertTrue(cronJobs(trigger).isEmpty());
	}

	@Test
	public void cronJobCallsTheApiAtEachFireTimeUntilItsEnd() throws Exception {
		System.setProperty(CronJobUtil.IS_ISC_SCHEDULE_ENABLE, "true");
		trigger = ScriptApiFixture.newApiTrigger("CronJobSwitchTest_run", api, NUM, 1, 2);
		// The trigger fires every second and ends 2.5 s from now, so two or three fires fall
		// before the end; the size check allows exactly 2 or 3.
		Timestamp end = new Timestamp(System.currentTimeMillis() + 2500);
		ApiTimerTriggerUtil.enableTrigger(String.valueOf(trigger), "CronJobSwitchTest_run", null, new TimerParam("* * * * * ?", null, end, null));
		List<DataRow> jobs = cronJobs(trigger);
		// Polls every 200 ms for at most 10 s, and leaves once the end has passed and every job
		// seen so far is COMPLETE.
		for (long t = System.currentTimeMillis() + 10000; System.currentTimeMillis() < t; Thread.sleep(200)) {
			jobs = cronJobs(trigger);
			if (System.currentTimeMillis() > end.getTime() && jobs.stream().allMatch(r -> "COMPLETE".equals(D.s(r.get("fstate"))))) {
				break;
			}
		}
		assertTrue(jobs.size() >= 2 && jobs.size() <= 3);
		for (int i = 0; i < jobs.size(); i++) {
			DataRow r = jobs.get(i);
			assertEquals("COMPLETE", D.s(r.get("fstate")));
			// Each job's parameter carries its 1-based fire count, so in scheduled-time order the
			// jobs hold counts 1, 2, 3.
			assertTrue(D.s(r.get("fparam")), D.s(r.get("fparam")).contains("\"count\":" + (i + 1)));
			// No job starts before its scheduled time.
			assertTrue(!D.t(r.get("fstarted_time")).before(D.t(r.get("fscheduled_time"))));
		}
		// Each completed job made exactly one API call.
		assertEquals(jobs.size(), ScriptApiFixture.calls(api).size());
	}

	@Test
	public void switchOffHandsTheTriggerToTheHostScheduler() throws Exception {
		trigger = ScriptApiFixture.newApiTrigger("CronJobSwitchTest_off", api, NUM, 1, 2);
		ApiTimerTriggerUtil.enableTrigger(String.valueOf(trigger), "CronJobSwitchTest_off", null, new TimerParam("* * * * * ?", null, null, null));
		// With the property cleared, nothing goes to t_isc_job_inst; instead one host job with one
		// schedule appears, both with status 1.
		assertTrue(cronJobs(trigger).isEmpty());
		List<DataRow> host = hostJobs(trigger);
		assertEquals(1, host.size());
		assertEquals("1", D.s(host.get(0).get("fstatus")));
		assertEquals("1", D.s(host.get(0).get("fsstatus")));
		List<DataRow> calls = ScriptApiFixture.calls(api);
		// Waits up to 5 s for the host scheduler's first call; if none comes, get(0) throws and
		// the test fails.
		for (long t = System.currentTimeMillis() + 5000; calls.isEmpty() && System.currentTimeMillis() < t; Thread.sleep(200)) {
			calls = ScriptApiFixture.calls(api);
		}
		assertEquals("S", D.s(calls.get(0).get("fstate")));
	}
}
