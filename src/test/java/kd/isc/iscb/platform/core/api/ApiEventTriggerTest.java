/*
 * Saves an ENTITY metadata entry for the host entity over a DcFixture self link, a script API with
 * one string input s and one string output r, and an event trigger bound to the entity's save
 * whose format script calls that API with the saved record's number. After attaching the trigger's
 * events, the test saves a host record and posts a message carrying entity, operation and data to
 * the iscb.isc_event_exception queue. It then polls the API log for up to 20 s and expects one
 * successful call whose result holds the record's number. tearDown detaches the events and deletes
 * every row the steps created, keyed by the ids kept in the fields.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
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

/** 1.C: an event trigger of a script API (isc_call_api_by_evt) bound to a host entity's save over a self link. */
public class ApiEventTriggerTest {
	private static final String P = "ApiEventTriggerTest";
	private static final String ENTITY = "isc_apic_caller"; // the host entity whose saves raise the event
	private DcFixture dc;
	private long meta, api, trigger, record;
	private DynamicObject evt;

	/**
	 * Runs the platform "save" operation on the single object, passes its result to
	 * CommonUtil.check, and then reads the id from the object, so callers get the new row's id.
	 */
	private static long save(String entity, DynamicObject o) {
		CommonUtil.check(OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] { o }, OperateOption.create()));
		return o.getLong("id");
	}

	@After
	public void tearDown() throws Exception {
		// Detaches the trigger's events before its rows are deleted; evt stays null if the run
		// stopped before the trigger was built.
		if (evt != null) {
			ApiEventTriggerUtil.detachEvents(evt);
		}
		// Clears queued events of the host entity left by this run, so they are not picked up
		// after the trigger is gone.
		TestHost.update("DELETE FROM t_iscb_con_evt_que WHERE fentity = ?", ENTITY);
		TestHost.update("DELETE FROM t_isc_call_api_by_evt_sel WHERE fid = ?", trigger);
		TestHost.update("DELETE FROM t_isc_call_api_by_evt WHERE fid = ?", trigger);
		TestHost.update("DELETE FROM t_iscb_apic_caller WHERE fid = ?", record);
		TestHost.update("DELETE FROM t_iscb_apic_log WHERE fapi = ?", api);
		// The empty suffix makes the last pass hit the main table t_iscb_apic_script, after its
		// _in, _out and _l rows.
		for (String t : new String[] { "_in", "_out", "_l", "" }) {
			TestHost.update("DELETE FROM t_iscb_apic_script" + t + " WHERE fid = ?", api);
		}
		DeleteServiceHelper.delete("isc_metadata_schema", new QFilter[] { new QFilter("id", "=", meta) });
		dc.close();
	}

	@Test
	public void savedRecordCallsTheApiWithTheEventData() throws Exception {
		// Boots the host and starts the job engine; startEngine keeps a flag, so the engine starts
		// only once per JVM.
		TestHost.startEngine();
		dc = new DcFixture(P, "self");
		DynamicObject m = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
		// The group is the fixture's data source, which ties the metadata entry to the self link.
		for (Map.Entry<String, Object> e : DcFixture.map("number", P + "_meta", "name", P, "full_name", ENTITY, "type", "ENTITY", "group", dc.ds).entrySet()) {
			m.set(e.getKey(), e.getValue());
		}
		meta = save("isc_metadata_schema", m);

		DynamicObject a = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
		a.set("number", P + "_api");
		a.set("name", P);
		a.set("enable", "1");
		a.set("record_log", true);
		// The API's script: an input s of "X" gives r = "got X".
		a.set("script_tag", "r = 'got ' + s;");
		DynamicObject in = a.getDynamicObjectCollection("inputs").addNew();
		in.set("input_field", "s");
		in.set("input_data_type", "string");
		DynamicObject out = a.getDynamicObjectCollection("outputs").addNew();
		out.set("output_field", "r");
		out.set("output_data_type", "string");
		api = save("isc_apic_script", a);

		evt = BusinessDataServiceHelper.newDynamicObject("isc_call_api_by_evt");
		evt.set("number", P);
		evt.set("name", P);
		evt.set("enable", true);
		evt.set("events", "save");
		evt.set("metaschema", meta);
		evt.set("api_type", "isc_apic_script");
		evt.set("api_id", api);
		// $data[0] is the first saved object of the event, so for the record
		// ApiEventTriggerTest_rec the API returns "got ApiEventTriggerTest_rec", which the last
		// assertion looks for.
		evt.set("format_script_tag", "return " + P + "_api($data[0].number);");
		evt.getDynamicObjectCollection("selectors").addNew().set("field", "number");
		trigger = save("isc_call_api_by_evt", evt);
		// Reloads the trigger so attachEvents gets it as stored, with its id and selector rows,
		// not the in-memory object used for the save.
		evt = BusinessDataServiceHelper.loadSingle(trigger, "isc_call_api_by_evt");
		ApiEventTriggerUtil.attachEvents(evt);

		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		o.set("number", P + "_rec");
		o.set("name", P);
		SaveServiceHelper.save(new DynamicObject[] { o });
		record = o.getLong("id");
		Map<String, Object> msg = new HashMap<String, Object>();
		msg.put("entity", ENTITY);
		msg.put("operation", "save");
		msg.put("data", new DynamicObject[] { o });
		// The save above goes straight through SaveServiceHelper; this message, with the same
		// entity, operation and saved object, is what the test relies on to reach the trigger.
		Launcher.mq("iscb.isc_event_exception", msg);

		List<DataRow> log = null;
		// Polls every 200 ms for up to 20 s; if no row appears, log stays empty and the size check
		// below fails with 0.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			log = TestHost.query("SELECT fstate, fresult_tag FROM t_iscb_apic_log WHERE fapi = ?", api);
			if (!log.isEmpty()) {
				break;
			}
		}
		// Exactly one call must have been logged, with state "S" once the padding is trimmed.
		assertEquals(1, log.size());
		assertEquals("S", String.valueOf(log.get(0).get("fstate")).trim());
		assertTrue(String.valueOf(log.get(0).get("fresult_tag")), String.valueOf(log.get(0).get("fresult_tag")).contains("got " + P + "_rec"));
	}
}
