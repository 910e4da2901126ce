/*
 * Makes a script API and a timer trigger through ScriptApiFixture, and has the host's
 * ScheduleManager run ApiTimerTask with the trigger id as its only parameter. The first test reads
 * the API's call log right after runTask returns. The second points a trigger at API id 1, which
 * it treats as missing, and expects the run to fail. Both ids are kept in fields so that cleanUp
 * deletes them after each test.
 */
package kd.isc.iscb.platform.core.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.ScheduleManager;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/** The host's scheduler runs the schedule task ApiTimerTask: it calls the API of an isc_call_api_by_timer trigger. */
public class ApiTimerTaskTest {
	private static final String NUM = "ApiTimerTaskTest_add";
	private long api, trigger;

	@BeforeClass
	public static void boot() {
		TestHost.boot();
	}

	@After
	public void cleanUp() throws Exception {
		ScriptApiFixture.delete(api, trigger);
	}

	@Test
	public void taskCallsTheTriggersApi() throws Exception {
		api = ScriptApiFixture.newScriptApi(NUM);
		trigger = ScriptApiFixture.newApiTrigger(NUM, api, NUM, 2, 3);
		ScheduleManager.runTask(ApiTimerTask.class.getName(), RequestContext.get(),
				Collections.<String, Object>singletonMap("apiTriggerId", String.valueOf(trigger)));
		// There is no wait here: the call must already be logged when runTask returns.
		List<DataRow> calls = ScriptApiFixture.calls(api);
		assertEquals(1, calls.size());
		assertEquals("S", D.s(calls.get(0).get("fstate")).trim());
		// The result may be in either column, so both are joined before the search.
		String result = D.s(calls.get(0).get("fresult_tag")) + D.s(calls.get(0).get("fresult"));
		// The trigger was made with 2 and 3, and the test expects 5 in the API's result.
		assertTrue(result, result.contains("5"));
	}

	@Test
	public void triggerOfAMissingApiFailsTheTask() throws Exception {
		trigger = ScriptApiFixture.newApiTrigger(NUM + "_x", 1L, NUM, 2, 3);
		try {
			ScheduleManager.runTask(ApiTimerTask.class.getName(), RequestContext.get(),
					Collections.<String, Object>singletonMap("apiTriggerId", String.valueOf(trigger)));
			fail("the task ran without its API");
		} catch (IllegalStateException e) {
			// The task's failure arrives as an IllegalStateException whose cause is the platform's
			// KDException.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof KDException);
		}
	}
}
