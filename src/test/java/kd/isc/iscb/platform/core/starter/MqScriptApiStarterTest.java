/*
 * Tests MqScriptApiStarter, which takes a message naming a script API by number, runs the API with
 * the message params and writes a row for each message to t_isc_mq_starter_log. setUp creates one
 * script API for the whole class and dropApi deletes it; cleanUp removes each test's API call logs
 * and starter logs. The first test goes through the MQ queue and polls for its log. The others
 * call onMessage directly, so their rows are already written when the call returns.
 */
package kd.isc.iscb.platform.core.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.task.ScriptApiFixture;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/** The MQ starter of script APIs runs the API a message names and logs each message once in isc_mq_starter_log. */
public class MqScriptApiStarterTest {
	private static final String NUM = "MqScriptApiStarterTest_add";
	private static long api;

	@BeforeClass
	public static void setUp() {
		TestHost.boot();
		api = ScriptApiFixture.newScriptApi(NUM); // one API: the starter caches it by number
	}

	@AfterClass
	public static void dropApi() throws Exception {
		ScriptApiFixture.delete(api, 0);
	}

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_iscb_apic_log WHERE fapi = ?", api);
		TestHost.update("DELETE FROM t_isc_mq_starter_log WHERE fnumber = ?", NUM);
	}

	/**
	 * Builds a message for the script API with params a = 2 and b = 3, so the expected detail 5 is
	 * their sum. boid is passed through as given, null included.
	 */
	private static Map<String, Object> message(String boid) {
		Map<String, Object> m = new HashMap<>();
		m.put("script_api_number", NUM);
		Map<String, Object> params = new HashMap<>();
		params.put("a", 2);
		params.put("b", 3);
		m.put("params", params);
		m.put("caller", "MqScriptApiStarterTest");
		m.put("appid", "iscb");
		m.put("entity", "MqScriptApiStarterTest_bill");
		m.put("operation", "audit");
		m.put("boid", boid);
		return m;
	}

	/**
	 * Log rows for this API's number, ordered by fid.
	 */
	private static List<DataRow> logs() throws Exception {
		return TestHost.query("SELECT fid, fstate, fdetail, fdetail_tag, ffunction, fboid FROM t_isc_mq_starter_log WHERE fnumber = ? ORDER BY fid", NUM);
	}

	@Test
	public void publishedMessageRunsTheScriptApi() throws Exception {
		MQFactory.get().createSimplePublisher("iscb", "isc_mq_start_scriptapi").publish(message("1001"));
		List<DataRow> logs = logs();
		// Polls every 100 ms for up to ten seconds, because the published message is consumed
		// asynchronously.
		for (long end = System.currentTimeMillis() + 10000; logs.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100)) {
			logs = logs();
		}
		assertEquals(1, logs.size());
		assertEquals("S", D.s(logs.get(0).get("fstate")));
		// Detail 5 is the API's result for a = 2 and b = 3.
		assertEquals("5", D.s(logs.get(0).get("fdetail")));
		assertEquals("INVOKE_SCRIPT_API", D.s(logs.get(0).get("ffunction")));
		assertEquals(1, ScriptApiFixture.calls(api).size());
	}

	@Test
	public void sameMessageTwiceRunsOnce() throws Exception {
		final List<String> acks = new ArrayList<>();
		// Records the id of each acked message; deny and discard do nothing.
		MessageAcker acker = new MessageAcker() {
			public void ack(String id) {
				acks.add(id);
			}

			public void deny(String id) {
			}

			public void discard(String id) {
			}
		};
		MqScriptApiStarter starter = new MqScriptApiStarter();
		// The same message id is sent twice, the second time flagged as a resend. Both are logged,
		// the first as S and the second as N, but the API runs once and both messages are acked.
		starter.onMessage(message("1002"), "MqScriptApiStarterTest-m1", false, acker);
		starter.onMessage(message("1002"), "MqScriptApiStarterTest-m1", true, acker);
		List<DataRow> logs = logs();
		assertEquals(2, logs.size());
		assertEquals("S", D.s(logs.get(0).get("fstate")));
		assertEquals("N", D.s(logs.get(1).get("fstate")));
		assertEquals(1, ScriptApiFixture.calls(api).size());
		assertEquals(2, acks.size());
	}

	@Test
	public void messageWithoutBoidIsLoggedFailed() throws Exception {
		// No boid and a null acker: the message is logged as F with a detail that mentions boid,
		// and the API is not called.
		new MqScriptApiStarter().onMessage(message(null), "MqScriptApiStarterTest-m2", false, null);
		List<DataRow> logs = logs();
		assertEquals(1, logs.size());
		assertEquals("F", D.s(logs.get(0).get("fstate")));
		assertTrue(D.s(logs.get(0).get("fdetail_tag")), D.s(logs.get(0).get("fdetail_tag")).contains("boid"));
		assertEquals(0, ScriptApiFixture.calls(api).size());
	}
}
