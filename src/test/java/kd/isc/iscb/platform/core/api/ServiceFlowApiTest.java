/*
 * Builds a two-node service flow that doubles its input, releases it, and publishes a service-flow
 * API over it. That API is called through the gateway once synchronously and once asynchronously.
 * publishFlowApi starts the engine, saves a simple value type for both variables, saves and
 * releases the flow, and publishes the API; the ids it sets are the ones tearDown uses. tearDown
 * unpublishes the API and deletes the flow's process, job, log and release rows before deleting
 * the flow itself and the type.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.misc.Json;

/** 1.A: a service-flow API (isc_apic_by_sf) published (v1) and called synchronously through the gateway. */
public class ServiceFlowApiTest {
	private static final String P = "ServiceFlowApiTest";
	/**
	 * Ids of the value type, the flow and the published API, all set by publishFlowApi.
	 */
	private long type, flow, api;
	private String number;

	/**
	 * kv holds key and value pairs, so its length must be even; type is put in first.
	 */
	private static Map<String, Object> node(String type, String... kv) {
		Map<String, Object> n = new LinkedHashMap<String, Object>();
		n.put("type", type);
		for (int i = 0; i < kv.length; i += 2) {
			n.put(kv[i], kv[i + 1]);
		}
		return n;
	}

	@After
	public void tearDown() throws Exception {
		DataCopyApiTest.unpublish("isc_apic_by_sf", number, api);
		// One pass for each released version of the flow.
		for (DataRow r : TestHost.query("SELECT fid FROM t_isc_service_flow_r WHERE fflow_id = ?", flow)) {
			Object rid = r.get("fid");
			// Jobs and process logs are found through the process instances, so they are deleted
			// before those instances.
			TestHost.update("DELETE FROM t_isc_job_inst WHERE fjob_owner IN (SELECT fid FROM t_isc_sf_proc_inst WHERE freleased_flow = ?)", rid);
			TestHost.update("DELETE FROM t_isc_sf_proc_log WHERE fproc_inst IN (SELECT fid FROM t_isc_sf_proc_inst WHERE freleased_flow = ?)", rid);
			TestHost.update("DELETE FROM t_isc_sf_proc_inst WHERE freleased_flow = ?", rid);
			TestHost.update("DELETE FROM t_isc_service_flow_r_l WHERE fid = ?", rid);
		}
		TestHost.update("DELETE FROM t_isc_service_flow_r WHERE fflow_id = ?", flow);
		// The suffixed child tables are cleared first, and the flow table itself, with the empty
		// suffix, last.
		for (String t : new String[] { "_var", "_res", "_l", "" }) {
			TestHost.update("DELETE FROM t_isc_service_flow" + t + " WHERE fid = ?", flow);
		}
		TestHost.update("DELETE FROM t_isc_type_simple_value_l WHERE fid = ?", type);
		TestHost.update("DELETE FROM t_isc_type_simple_value WHERE fid = ?", type);
	}

	/** Saves and releases the flow start → calc (y = x * 2) with input x and output y; publishes an API of it; gives its path. */
	private String publishFlowApi(String number, boolean asyn) throws Exception {
		// The engine is started so the flow's processes can run.
		TestHost.startEngine();
		DynamicObject t = BusinessDataServiceHelper.newDynamicObject("isc_type_simple_value");
		t.set("number", "integer");
		t.set("name", "integer");
		SaveServiceHelper.save(new DynamicObject[] { t });
		type = t.getLong("id");

		Map<String, Object> nodes = new LinkedHashMap<String, Object>(), links = new LinkedHashMap<String, Object>();
		// start is a manual starter linked to calc, a script node that sets y = x * 2.
		nodes.put("start", node("ManualStarter", "id", "start", "title", "start"));
		nodes.put("calc", node("Script", "id", "calc", "title", "calc", "script", "y = x * 2;"));
		links.put("l", node("NormalTransition", "id", "l", "from", "start", "to", "calc"));
		Map<String, Object> diagram = new LinkedHashMap<String, Object>();
		diagram.put("nodes", nodes);
		diagram.put("links", links);
		DynamicObject f = BusinessDataServiceHelper.newDynamicObject("isc_service_flow");
		f.set("number", P);
		f.set("name", P);
		f.set("enable", "1");
		f.set("init_mode", "MANUAL");
		f.set("loglevel", "INFO");
		f.set("diagram", Json.toString(diagram));
		// x is the only input and y the only output, both typed by the integer value type saved
		// above.
		for (String v : new String[] { "x", "y" }) {
			DynamicObject r = f.getDynamicObjectCollection("variables").addNew();
			r.set("var_name", v);
			r.set("var_category", "isc_type_simple_value");
			r.set("var_type_id", type);
			r.set("is_input", v.equals("x"));
			r.set("is_output", v.equals("y"));
		}
		SaveServiceHelper.save(new DynamicObject[] { f });
		flow = f.getLong("id");
		// The flow is released before publishing; its release rows are what tearDown walks.
		ServiceFlowReleaser.releaseDefine(flow);

		// The prefix keeps each API number distinct, and the number is kept for tearDown's
		// unpublish.
		this.number = P + number;
		// asyn chooses whether the API waits for the flow's output or answers at once with the
		// process id.
		String path = DataCopyApiTest.publish("isc_apic_by_sf", this.number, "service_flow", flow, "asyn", asyn);
		api = DataCopyApiTest.id("isc_apic_by_sf", this.number);
		return path;
	}

	@Test
	public void syncFlowApiAnswersWithTheFlowOutput() throws Exception {
		String path = publishFlowApi("_sync", false);
		ApiResult r = Launcher.api(path, "{\"x\":7}");
		assertTrue(r.getMessage(), r.getSuccess());
		Map<?, ?> out = (Map<?, ?>) r.getData();
		// 7 * 2 = 14 comes back under output, next to the process id.
		assertEquals(Collections.singletonMap("y", 14), out.get("output"));
		long proc = ((Number) out.get("id")).longValue();
		// The process instance row exists under that id.
		assertEquals(1, TestHost.query("SELECT fid FROM t_isc_sf_proc_inst WHERE fid = ?", proc).size());
		assertEquals("S", DataCopyApiTest.logState(api));
	}

	/** An asynchronous flow API answers with the process id at once; the host's SFApiOutputDispatcher service then gives its state and output. */
	@Test
	public void asyncFlowApiStartsAProcessWhoseOutputIsQueried() throws Exception {
		String path = publishFlowApi("_async", true);
		ApiResult r = Launcher.api(path, "{\"x\":4}");
		assertTrue(r.getMessage(), r.getSuccess());
		long proc = ((Number) ((Map<?, ?>) r.getData()).get("id")).longValue();
		String state = null;
		// Polls every 200 ms, for up to 20 s, until the trimmed process state reads Complete.
		for (long end = System.currentTimeMillis() + 20000; !"Complete".equals(state) && System.currentTimeMillis() < end; Thread.sleep(200)) {
			state = String.valueOf(TestHost.query("SELECT fstate FROM t_isc_sf_proc_inst WHERE fid = ?", proc).get(0).get("fstate")).trim();
		}
		assertEquals("Complete", state);
		// The output service takes the process id and a limit.
		r = Launcher.api("/kapi/app/iscb/SFApiOutputDispatcher", "{\"id\":" + proc + ",\"limit\":5}");
		assertTrue(r.getMessage(), r.getSuccess());
		// 4 * 2 = 8, and log comes back as a list.
		assertEquals(Collections.singletonMap("y", 8), ((Map<?, ?>) r.getData()).get("output"));
		assertTrue(((Map<?, ?>) r.getData()).get("log") instanceof java.util.List);
	}
}
