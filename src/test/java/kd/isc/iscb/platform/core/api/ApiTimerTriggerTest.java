/*
 * Takes a timer trigger of a script API through the host scheduler: enabling it must create a
 * schedule row with the cron plan and status "1", and running the job must call the API once.
 * setUp boots the host, notes whether the task definition ISC_API_TIMER_TASK already exists, and
 * saves the API and a trigger whose format script calls it with 3 and 4. After disableTrigger the
 * schedule status must be "0" and a second run must add no log row. tearDown derives the schedule
 * and job number from the trigger id and deletes the schedule rows, the job rows and, only if this
 * run created it, the task definition.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.misc.Hash;

/** 1.C: a timer trigger of a script API (isc_call_api_by_timer) enabled on the host schedule, run by it, then disabled. */
public class ApiTimerTriggerTest {
	private static final String NUM = "ApiTimerTriggerTest_add";
	private long apiId, triggerId;
	private boolean hadDefine;

	@Before
	public void setUp() throws Exception {
		TestHost.boot();
		// Read before anything can create the definition, so tearDown keeps a definition that
		// existed before the run.
		hadDefine = !TestHost.query("SELECT fid FROM t_sch_taskdefine WHERE fnumber = 'ISC_API_TIMER_TASK'").isEmpty();
		apiId = ScriptApiPublishTest.newScriptApi(NUM, "1", true, "1").getLong("id");
		DynamicObject t = BusinessDataServiceHelper.newDynamicObject("isc_call_api_by_timer");
		t.set("number", NUM);
		t.set("name", NUM);
		t.set("api_type", "isc_apic_script");
		t.set("api_id", apiId);
		t.set("format_script_tag", "return " + NUM + "(3, 4);");
		SaveServiceHelper.save(new DynamicObject[] { t });
		triggerId = t.getLong("id");
	}

	@After
	public void tearDown() throws Exception {
		// The schedule and job number is "iscb-api-" plus Hash.md5i64 of the trigger id's UTF-8
		// text; the test derives it the same way, and both must match what enableTrigger writes.
		String number = "iscb-api-" + Hash.md5i64(String.valueOf(triggerId).getBytes(StandardCharsets.UTF_8));
		TestHost.update("DELETE FROM t_sch_schedule WHERE fnumber = ?", number);
		// Job parameters are found through their job row, so they go before the job row itself.
		TestHost.update("DELETE FROM t_sch_job_param WHERE fid IN (SELECT fid FROM t_sch_job WHERE fnumber = ?)", number);
		TestHost.update("DELETE FROM t_sch_job WHERE fnumber = ?", number);
		// The task definition and its parameters are deleted only when this run created them.
		if (!hadDefine) {
			TestHost.update("DELETE FROM t_sch_taskdefine_param WHERE fid IN (SELECT fid FROM t_sch_taskdefine WHERE fnumber = 'ISC_API_TIMER_TASK')");
			TestHost.update("DELETE FROM t_sch_taskdefine WHERE fnumber = 'ISC_API_TIMER_TASK'");
		}
		TestHost.update("DELETE FROM t_isc_call_api_by_timer WHERE fid = ?", triggerId);
		TestHost.update("DELETE FROM t_iscb_apic_log WHERE fapi = ?", apiId);
		for (String t : new String[] { "t_iscb_apic_script_in", "t_iscb_apic_script_out", "t_iscb_apic_script_l", "t_iscb_apic_script" }) {
			TestHost.update("DELETE FROM " + t + " WHERE fid = ?", apiId);
		}
	}

	@Test
	public void enabledTriggerRunsTheApiThroughTheHostSchedule() throws Exception {
		long now = System.currentTimeMillis();
		// The cron plan "0 0 3 * * ?" fires at 03:00 daily, so the run below comes only from
		// runJob; the two timestamps are now and now + 3600000 ms, one hour later.
		ApiTimerTriggerUtil.enableTrigger(String.valueOf(triggerId), NUM, null, new TimerParam("0 0 3 * * ?", new Timestamp(now), new Timestamp(now + 3600000), null));
		String number = "iscb-api-" + Hash.md5i64(String.valueOf(triggerId).getBytes(StandardCharsets.UTF_8));
		List<DataRow> s = TestHost.query("SELECT fplan, fstatus FROM t_sch_schedule WHERE fnumber = ?", number);
		assertEquals("0 0 3 * * ?", s.get(0).get("fplan"));
		// After enabling, the schedule row must hold the plan as given and fstatus "1".
		assertEquals("1", s.get(0).get("fstatus"));

		ScheduleManager sm = ServiceFactory.getService(ScheduleManager.class);
		// runJob runs the job at once, and the log is read right after with no polling, so the
		// call must be finished when runJob returns.
		sm.runJob(number);
		List<DataRow> log = TestHost.query("SELECT fstate, fresult_tag FROM t_iscb_apic_log WHERE fapi = ?", apiId);
		assertEquals(1, log.size());
		assertEquals("S", String.valueOf(log.get(0).get("fstate")).trim());
		// The result must contain 7, from the call with 3 and 4 in the trigger's format script.
		assertTrue(String.valueOf(log.get(0).get("fresult_tag")), String.valueOf(log.get(0).get("fresult_tag")).contains("7"));

		ApiTimerTriggerUtil.disableTrigger(String.valueOf(triggerId));
		// Disabling keeps the schedule row and sets fstatus to "0".
		assertEquals("0", TestHost.query("SELECT fstatus FROM t_sch_schedule WHERE fnumber = ?", number).get(0).get("fstatus"));
		// A run after disabling must add no log row, so the count stays at 1.
		sm.runJob(number);
		assertEquals(1, TestHost.query("SELECT fid FROM t_iscb_apic_log WHERE fapi = ?", apiId).size());
	}
}
