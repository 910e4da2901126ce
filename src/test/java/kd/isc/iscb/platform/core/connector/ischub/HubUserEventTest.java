/*
 * Raises user-defined events through HubApiService and checks that a service-flow event wait bound
 * to them receives the payload. bindWait saves an event and a wait, then attaches the wait to an
 * event source. Each test raises "fire" and polls the database, because the event job runs apart
 * from the caller. The fields event, waiting and logs carry the saved ids from the test to
 * tearDown. tearDown detaches both possible bindings, then deletes the job instances and logs, the
 * waiting data, the wait and the event.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.connector.EventBindingUtil.TriggerType;
import kd.isc.iscb.util.db.DataRow;

/** ISC hub: a user-defined event raised through HubApiService reaches the bound trigger (a service-flow event wait) through the event job. */
public class HubUserEventTest {
	private static final String EVT = "HubUserEventTest_evt";
	private long event, waiting;
	/**
	 * Starts empty so tearDown's loop deletes nothing when a test fails before raiseEvent returns.
	 */
	private List<Long> logs = Collections.emptyList();

	@After
	public void tearDown() throws Exception {
		EventUtil.detachEvents(TriggerType.ServiceFlowEventWaiting, waiting, "isc_user_defined_event/" + EVT);
		// Both sources are detached because each test binds a different one, and tearDown does not
		// know which test ran.
		EventUtil.detachEvents(TriggerType.ServiceFlowEventWaiting, waiting, "isc_user_defined_event/" + HubEventBindingCache.ALL);
		for (Long id : logs) {
			TestHost.update("DELETE FROM t_isc_job_inst WHERE fjob_owner = ?", id);
			TestHost.update("DELETE FROM t_isc_res_evt_log WHERE fid = ?", id);
		}
		// These job instances are found through titles built from the waiting data's hash codes,
		// so they must be deleted before the waiting data rows they are looked up from.
		TestHost.update("DELETE FROM t_isc_job_inst WHERE ftype = 'SF_EVENT_WAITING' AND ftitle IN (SELECT '服务流程事件等待：' || fhash_code FROM t_isc_sf_waiting_data WHERE fnode_id = ?)", EVT);
		TestHost.update("DELETE FROM t_isc_sf_waiting_data WHERE fnode_id = ?", EVT);
		TestHost.update("DELETE FROM t_isc_sf_waiting_event WHERE fid = ?", waiting);
		TestHost.update("DELETE FROM t_isc_user_defined_event_l WHERE fid = ?", event);
		TestHost.update("DELETE FROM t_isc_user_defined_event WHERE fid = ?", event);
	}

	/** Saves the user-defined event of that number (operation "fire") and a wait on node EVT bound to the given event source. */
	private void bindWait(String number, String source) throws Exception {
		TestHost.startEngine();
		DynamicObject e = BusinessDataServiceHelper.newDynamicObject("isc_user_defined_event");
		e.set("number", number);
		e.set("name", number);
		e.getDynamicObjectCollection("event_entryentity").addNew().set("event_number", "fire");
		SaveServiceHelper.save(new DynamicObject[] { e });
		event = e.getLong("id");
		DynamicObject w = BusinessDataServiceHelper.newDynamicObject("isc_sf_waiting_event");
		w.set("node", EVT);
		w.set("signal_fields", "k");
		w.set("enabled", true);
		SaveServiceHelper.save(new DynamicObject[] { w });
		waiting = w.getLong("id");
		// Binds the wait to operation "fire" of the given source, with signal field k typed as
		// string. This matches the wait's signal_fields and the payload key that the tests raise.
		EventUtil.attachEvents(TriggerType.ServiceFlowEventWaiting, waiting, "isc_user_defined_event/" + source, new String[] { "fire" },
				Collections.<String, Object> singletonMap("k", "string"));
	}

	@Test
	public void raisedEventSignalsTheBoundWait() throws Exception {
		bindWait(EVT, EVT);
		logs = HubApiService.raiseEvent(EVT, "fire", Collections.<String, Object> singletonMap("k", "v1"));
		assertEquals(1, logs.size());
		String state = null;
		List<DataRow> rows = null;
		// Polls every 200 ms for up to 20 s until the log reaches S or F. On timeout, state keeps
		// the last value read, and the assertion below shows the error tag in its message.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			rows = TestHost.query("SELECT fstate, ferror_tag FROM t_isc_res_evt_log WHERE fid = ?", logs.get(0));
			state = String.valueOf(rows.get(0).get("fstate")).trim();
			if ("S".equals(state) || "F".equals(state)) {
				break;
			}
		}
		assertEquals(String.valueOf(rows.get(0).get("ferror_tag")), "S", state);
		List<DataRow> data = TestHost.query("SELECT fdata, fdata_tag FROM t_isc_sf_waiting_data WHERE fnode_id = ?", EVT);
		assertEquals(1, data.size());
		// fdata_tag must contain the raised value v1, which shows the payload reached the wait.
		assertTrue(String.valueOf(data.get(0)), String.valueOf(data.get(0).get("fdata_tag")).contains("v1"));
	}

	@Test
	public void bindingForAllUserEventsSignalsTheWait() throws Exception {
		bindWait(EVT + "_any", HubEventBindingCache.ALL); // another number: events are cached by number
		logs = HubApiService.raiseEvent(EVT + "_any", "fire", Collections.<String, Object> singletonMap("k", "v1"));
		assertEquals(1, logs.size());
		List<DataRow> data = Collections.emptyList();
		// Stops as soon as any waiting data row for node EVT appears, or after 20 s. The size
		// check below then also rejects more than one row.
		for (long end = System.currentTimeMillis() + 20000; data.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(200)) {
			data = TestHost.query("SELECT fdata_tag FROM t_isc_sf_waiting_data WHERE fnode_id = ?", EVT);
		}
		assertEquals(1, data.size());
		assertTrue(String.valueOf(data.get(0)), String.valueOf(data.get(0).get("fdata_tag")).contains("v1"));
	}
}
