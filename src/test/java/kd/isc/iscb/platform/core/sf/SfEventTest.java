/*
 * Binds flows to save events of the isc_type_simple_value entity and checks that a host save both
 * wakes a waiting process and starts a new one. setUp registers an ENTITY metadata schema for that
 * entity; hostSaves stores a real record, keeps its id in OBJS and sends the save message. Flows
 * are built with SfFixture, and cleanUp undoes the event registrations before the shared fixture
 * cleanup.
 */
package kd.isc.iscb.platform.core.sf;

import static kd.isc.iscb.platform.core.sf.SfFixture.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.db.DataRow;

/**
 * Flows bound to host entity events over a self link (meta of type ENTITY on isc_type_simple_value): the host's event
 * arrives as the MQ message of queue iscb.isc_event_exception and is pushed to the bound flow.
 */
public class SfEventTest {
	private static final String P = "SfEventTest";
	private static final String ENTITY = "isc_type_simple_value";
	private static DcFixture dc;
	private static long meta, strType, anyType;
	/**
	 * Ids of records saved by hostSaves, deleted in cleanUp since SfFixture only removes flows and
	 * types.
	 */
	private static final List<Long> OBJS = new java.util.ArrayList<Long>();

	@BeforeClass
	public static void setUp() throws Exception {
		TestHost.startEngine();
		dc = new DcFixture(P, "self");
		DynamicObject m = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
		// Type ENTITY with full_name set to the entity makes this schema the event source that
		// both tests bind to.
		for (Map.Entry<String, Object> e : DcFixture.map("number", P + "_meta", "name", P, "full_name", ENTITY, "type", "ENTITY", "group", dc.ds).entrySet()) {
			m.set(e.getKey(), e.getValue());
		}
		CommonUtil.check(OperationServiceHelper.executeOperate("save", "isc_metadata_schema", new DynamicObject[] { m }, OperateOption.create()));
		meta = m.getLong("id");
		strType = simpleType("string");
		anyType = simpleType("variant");
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		// Runs before SfFixture.cleanUp, which clears FLOWS; each flow is disabled and its waiting
		// signal, data and event rows removed.
		for (long f : FLOWS) {
			ServiceFlowReleaser.disableDefine(f);
			TestHost.update("DELETE FROM t_isc_sf_waiting_signal WHERE fservice_flow_id = ?", f);
			TestHost.update("DELETE FROM t_isc_sf_waiting_data WHERE fservice_flow_id = ?", f);
			TestHost.update("DELETE FROM t_isc_sf_waiting_event WHERE fservice_flow = ?", f);
		}
		TestHost.update("DELETE FROM t_iscb_con_evt_que WHERE fentity = ?", ENTITY);
		SfFixture.cleanUp();
		for (long id : OBJS) {
			TestHost.update("DELETE FROM t_isc_type_simple_value_l WHERE fid = ?", id);
			TestHost.update("DELETE FROM t_isc_type_simple_value WHERE fid = ?", id);
		}
		DeleteServiceHelper.delete("isc_metadata_schema", new QFilter[] { new QFilter("id", "=", meta) });
		dc.close();
	}

	/** The host saved a record of the entity: its event message, as the host sends it (entity, operation, data). */
	private static void hostSaves(String number) throws Exception {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		o.set("number", number);
		o.set("name", number + " name");
		// Saved first so the record has an id to keep in OBJS and the message carries a stored
		// object.
		SaveServiceHelper.save(new DynamicObject[] { o });
		OBJS.add(o.getLong("id"));
		Map<String, Object> msg = new HashMap<String, Object>();
		msg.put("entity", ENTITY);
		msg.put("operation", "save");
		msg.put("data", new DynamicObject[] { o });
		Launcher.mq("iscb.isc_event_exception", msg);
	}

	private static Map<String, Object> eventNode(Map<String, Object> d, String id, String type, String var, String dataSchema) {
		// Binds the node to save events of dataSchema, storing the event data in var;
		// selector_entry lists number and name as the selected fields.
		Map<String, Object> n = node(d, id, type, "variables_value", var, "bill_events", "save", "data_schema", dataSchema);
		n.put("selector_entry", Arrays.asList(Collections.singletonMap("field", "number"), Collections.singletonMap("field", "name")));
		return n;
	}

	/** An EventWaiting node waits with the value of its filter; the event whose field has that value wakes it with the data. */
	@Test
	public void eventWaitingNodeIsWokenByMatchingEvent() throws Exception {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		Map<String, Object> w = eventNode(d, "wait", "EventWaiting", "got", String.valueOf(meta));
		Map<String, Object> f = new LinkedHashMap<String, Object>();
		f.put("filter_column", "number");
		// filter_value names the variable key, so the process waits for the event whose number
		// equals that variable's value.
		f.put("filter_value", "key");
		w.put("filter_entry", Collections.singletonList(f));
		// got['#EVENT'] holds the operation, so this yields number/save.
		node(d, "take", "Script", "script", "name = got.number + '/' + got['#EVENT'];");
		link(d, "start", "wait", null);
		link(d, "wait", "take", null);
		long released = release(P + "wait", "MANUAL", d, new long[0], new Object[] { "key", strType, true, false },
				new Object[] { "got", anyType, false, false }, new Object[] { "name", strType, false, true });
		// Releasing registers the wait: exactly one enabled waiting_event row exists for the flow
		// before any process starts.
		assertEquals(1, TestHost.query("SELECT fid FROM t_isc_sf_waiting_event WHERE fservice_flow = ? AND fenabled = '1'", lastFlow()).size());

		long proc = ServiceFlowEngine.createAndStart(released, new Object[] { P + "_k1" });
		assertEquals("Waiting", waitFor(proc, "Waiting"));
		// The _other save does not match key and must not wake the process; only the _k1 save that
		// follows does.
		hostSaves(P + "_other");
		hostSaves(P + "_k1");
		assertEquals("Complete", waitFor(proc, "Complete"));
		assertEquals(Collections.singletonMap("name", P + "_k1/save"), ServiceFlowHelper.getState(proc).get("output"));
		// The unmatched event stays stored as waiting data: one row whose identifier is the _other
		// number.
		List<DataRow> left = TestHost.query("SELECT fsignal_identifier FROM t_isc_sf_waiting_data WHERE fservice_flow_id = ?", lastFlow());
		assertEquals(1, left.size());
		assertEquals("[\"" + P + "_other\"]", left.get(0).get("fsignal_identifier"));
	}

	/** An EventStarter flow: each event of the bound entity starts one process with the event data in its variable. */
	@Test
	public void eventStarterStartsFlowPerEvent() throws Exception {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		// Here data_schema is the schema number, where the waiting test passes the id.
		eventNode(d, "start", "EventStarter", "data", P + "_meta");
		node(d, "take", "Script", "script", "name = data.number;");
		link(d, "start", "take", null);
		// Released in EVENT mode, so no process is started by hand; the meta is a resource of the
		// flow.
		long released = release(P + "start", "EVENT", d, new Object[] { "isc_metadata_schema", meta },
				new Object[] { "data", anyType, false, false }, new Object[] { "name", strType, false, true });

		hostSaves(P + "_k2");
		List<DataRow> procs = null;
		// Polls every 200 ms for up to 20 s until the event has started a process of this release.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			procs = TestHost.query("SELECT fid FROM t_isc_sf_proc_inst WHERE freleased_flow = ?", released);
			if (!procs.isEmpty()) {
				break;
			}
		}
		// Exactly one process: one event starts one run.
		assertEquals(1, procs.size());
		long proc = ((Number) procs.get(0).get("fid")).longValue();
		assertEquals("Complete", waitFor(proc, "Complete"));
		assertEquals(Collections.singletonMap("name", P + "_k2"), ServiceFlowHelper.getState(proc).get("output"));
	}
}
