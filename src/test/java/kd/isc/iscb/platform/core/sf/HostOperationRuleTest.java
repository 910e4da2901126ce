/*
 * Binds two reactions to saves of isc_type_simple_value: a data-copy trigger and an event-started
 * service flow. The test saves one record through the host and waits until both have acted. The
 * copy maps the record's id and number into the fixture's target table, and the flow's script
 * reads data.number into its output name. cleanUp first detaches the trigger's events and disables
 * the flows, so nothing still listens on the entity when the queued events, the record, the
 * fixture and the copy scheme are deleted.
 */
package kd.isc.iscb.platform.core.sf;

import static kd.isc.iscb.platform.core.dc.DcFixture.map;
import static kd.isc.iscb.platform.core.sf.SfFixture.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.util.db.DataRow;

/** The host's save of a record runs the rule ISCEventInterceptor bound to it: a data-copy trigger and an event-started flow run. */
public class HostOperationRuleTest {
	/**
	 * P prefixes every number saved here. ENTITY is the host entity whose save fires both the copy
	 * and the flow.
	 */
	private static final String P = "HostOpRule";
	private static final String ENTITY = "isc_type_simple_value";
	private DcFixture fx;
	/**
	 * Ids of the saved record and copy scheme, set in the test and read by cleanUp.
	 */
	private long obj, schema;

	@After
	public void cleanUp() throws Exception {
		// trigger stays 0 if it was never saved, and then there are no events to detach.
		if (fx.trigger != 0) {
			DataCopyTaskUtil.detachEvents(BusinessDataServiceHelper.loadSingle(fx.trigger, "isc_data_copy_trigger"));
		}
		for (long f : FLOWS) {
			ServiceFlowReleaser.disableDefine(f);
		}
		TestHost.update("DELETE FROM t_iscb_con_evt_que WHERE fentity = ?", ENTITY);
		TestHost.update("DELETE FROM t_isc_type_simple_value_l WHERE fid = ?", obj);
		TestHost.update("DELETE FROM t_isc_type_simple_value WHERE fid = ?", obj);
		SfFixture.cleanUp();
		fx.close();
		DeleteServiceHelper.delete("isc_data_copy", new QFilter[] { new QFilter("id", "=", schema) });
	}

	@Test
	public void hostSaveStartsBoundCopyAndFlow() throws Exception {
		TestHost.startEngine();
		fx = new DcFixture(P, "self");
		// The source schema describes the host entity itself in the fixture's data source, so
		// events on that entity match this copy.
		long meta = fx.save("isc_metadata_schema", map("number", P + "_meta", "name", P, "full_name", ENTITY, "type", "ENTITY", "group", fx.ds));
		// id maps to fid as the candidate key, and number maps to fname. These are the only two
		// mapped columns.
		schema = (Long) Launcher.save("isc_data_copy", map("number", P + "_dc", "name", P, "enable", true, "mode", "ResumeOnError", "source_schema", meta,
				"target_schema", fx.tarMeta, "data_source", fx.ds, "data_target", fx.ds, "mapping_entries", JSONArray.parse(
						"[{\"mapping_src_column\":\"id\",\"mapping_tar_column\":\"fid\",\"candidate_key\":true},"
								+ "{\"mapping_src_column\":\"number\",\"mapping_tar_column\":\"fname\"}]"))).getSuccessPkIds().get(0);
		fx.trigger = fx.save("isc_data_copy_trigger", map("number", P + "_tr", "name", P, "enable", true, "trigger_type", "event", "events", "save",
				"data_copy", schema));
		// Attaching registers the trigger's save event with the host. Without it, saving the
		// record would not start the copy.
		DataCopyTaskUtil.attachEvents(BusinessDataServiceHelper.loadSingle(fx.trigger, "isc_data_copy_trigger"));
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		// The starter reacts to save events of the P_meta schema and puts the event's record into
		// variable data, with number listed in its selector entry.
		node(d, "start", "EventStarter", "variables_value", "data", "bill_events", "save", "data_schema", P + "_meta")
				.put("selector_entry", Collections.singletonList(Collections.singletonMap("field", "number")));
		node(d, "take", "Script", "script", "name = data.number;");
		link(d, "start", "take", null);
		long released = release(P, "EVENT", d, new Object[] { "isc_metadata_schema", meta },
				new Object[] { "data", simpleType("variant"), false, false }, new Object[] { "name", simpleType("string"), false, true });

		// This save goes through the host, which runs the bound rule and so starts both the copy
		// and the flow.
		obj = (Long) Launcher.save(ENTITY, map("number", P + "_x")).getSuccessPkIds().get(0);
		List<DataRow> procs = null;
		// Polls every 200 ms for up to 20 s, until an instance of the released flow exists and the
		// target table has a row. After a timeout the asserts below show what was there.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			procs = TestHost.query("SELECT fid FROM t_isc_sf_proc_inst WHERE freleased_flow = ?", released);
			if (!procs.isEmpty() && !fx.target().isEmpty()) {
				break;
			}
		}
		// One target row is expected, holding the record id and number with null last, since the
		// mapping fills only fid and fname.
		assertEquals(Arrays.asList(obj + ":" + P + "_x:null"), fx.target());
		assertEquals(1, procs.size());
		// The instance may still be running when first seen, so waitFor follows it to Complete.
		assertEquals("Complete", waitFor(((Number) procs.get(0).get("fid")).longValue(), "Complete"));
	}
}
