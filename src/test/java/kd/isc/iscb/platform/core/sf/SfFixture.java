package kd.isc.iscb.platform.core.sf;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.misc.Json;

/** Service flows as the designer saves them (diagram of nodes and links, variables, resources), released; and their cleanup. */
public final class SfFixture {
	/**
	 * Ids of every flow definition and simple type made since the last cleanUp, in creation order.
	 * They are static, so all test classes in one JVM share them; lastFlow reads the tail and
	 * cleanUp deletes and clears them.
	 */
	public static final List<Long> FLOWS = new ArrayList<Long>(), TYPES = new ArrayList<Long>();

	private SfFixture() {
	}

	/** A new isc_type_simple_value (integer, string, variant ...), deleted by cleanUp. */
	public static long simpleType(String number) {
		DynamicObject t = BusinessDataServiceHelper.newDynamicObject("isc_type_simple_value");
		t.set("number", number);
		t.set("name", number);
		SaveServiceHelper.save(new DynamicObject[] { t });
		// The id is read after the save, which assigns it, and recorded so cleanUp can delete the
		// type.
		TYPES.add(t.getLong("id"));
		return t.getLong("id");
	}

	/**
	 * Each sub-flow id becomes an isc_service_flow resource of the released flow.
	 */
	public static long release(String number, String mode, Map<String, Object> diagram, long[] subFlows, Object[]... vars) {
		return release(number, mode, diagram, "isc_service_flow", subFlows, vars);
	}

	static long release(String number, String mode, Map<String, Object> diagram, String resType, long[] res, Object[]... vars) {
		// This flattens the ids into category/id pairs. For example, res {7, 9} with resType X
		// gives {X, 7, X, 9}.
		Object[] r = new Object[res.length * 2];
		for (int i = 0; i < res.length; i++) {
			r[i * 2] = resType;
			r[i * 2 + 1] = res[i];
		}
		return release(number, mode, diagram, r, vars);
	}

	/**
	 * Saves an isc_service_flow with the diagram and releases it; gives the released id. res: category, id, category, id ...;
	 * vars: name, type, input, output[, array].
	 */
	static long release(String number, String mode, Map<String, Object> diagram, Object[] res, Object[]... vars) {
		DynamicObject f = BusinessDataServiceHelper.newDynamicObject("isc_service_flow");
		f.set("number", number);
		f.set("name", number);
		f.set("enable", "1");
		f.set("init_mode", mode);
		f.set("loglevel", "INFO");
		f.set("diagram", Json.toString(diagram));
		DynamicObjectCollection rows = f.getDynamicObjectCollection("variables");
		for (Object[] v : vars) {
			DynamicObject r = rows.addNew();
			r.set("var_name", v[0]);
			String[] t = String.valueOf(v[1]).split(":"); // a simple type id, or "category:id" (e.g. isc_metadata_schema:<meta id>)
			r.set("var_category", t.length > 1 ? t[0] : "isc_type_simple_value");
			// The last part is always the id, so "5" and "cat:5" both give 5. A part that is not a
			// number throws NumberFormatException.
			r.set("var_type_id", Long.valueOf(t[t.length - 1]));
			r.set("is_input", v[2]);
			r.set("is_output", v[3]);
			// Any fifth element marks the variable as an array, whatever its value.
			r.set("is_array", v.length > 4);
		}
		// res must hold whole pairs; an odd length fails at res[i + 1].
		for (int i = 0; i < res.length; i += 2) {
			DynamicObject r = f.getDynamicObjectCollection("resources").addNew();
			r.set("res_category", res[i]);
			r.set("res_ref_id", res[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { f });
		long id = f.getLong("id");
		// The id is recorded before releasing, so cleanUp removes the definition even if the
		// release throws.
		FLOWS.add(id);
		ServiceFlowReleaser.releaseDefine(id);
		// The released id is not the definition id. run and createAndStart take the released id;
		// cleanUp and lastFlow hold the definition id.
		return ServiceFlowParser.findReleasedFlowId(id);
	}

	/** The definition id of the flow released last. */
	public static long lastFlow() {
		// Throws if no flow has been released since the last cleanUp.
		return FLOWS.get(FLOWS.size() - 1);
	}

	/**
	 * kv holds string key/value pairs. A node with the same id replaces the earlier one. The map
	 * is returned so callers can add values that are not strings.
	 */
	public static Map<String, Object> node(Map<String, Object> diagram, String id, String type, String... kv) {
		Map<String, Object> n = new LinkedHashMap<String, Object>();
		n.put("id", id);
		n.put("title", id);
		n.put("type", type);
		for (int i = 0; i < kv.length; i += 2) {
			n.put(kv[i], kv[i + 1]);
		}
		nodes(diagram, "nodes").put(id, n);
		return n;
	}

	public static void link(Map<String, Object> diagram, String from, String to, String condition) {
		Map<String, Object> l = new LinkedHashMap<String, Object>();
		// The id is built from both ends, so a second link between the same two nodes replaces the
		// first.
		String id = from + "-" + to;
		l.put("id", id);
		l.put("type", "NormalTransition");
		l.put("from", from);
		l.put("to", to);
		l.put("condition", condition);
		nodes(diagram, "links").put(id, l);
	}

	/** Links the nodes one after the other, without conditions. */
	public static void chain(Map<String, Object> diagram, String... ids) {
		// Fewer than two ids add no link.
		for (int i = 1; i < ids.length; i++) {
			link(diagram, ids[i - 1], ids[i], null);
		}
	}

	/** Starts a process of the released flow with the inputs, checks that it reaches the state; gives the process id. */
	public static long run(long released, String state, Object... inputs) throws Exception {
		long proc = ServiceFlowEngine.createAndStart(released, inputs);
		assertEquals(state, waitFor(proc, state));
		return proc;
	}

	/** The process's output variables. */
	public static Object output(long proc) {
		return ServiceFlowHelper.getState(proc).get("output");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> nodes(Map<String, Object> diagram, String key) {
		// The section is created on first use.
		if (!diagram.containsKey(key)) {
			diagram.put(key, new LinkedHashMap<String, Object>());
		}
		return (Map<String, Object>) diagram.get(key);
	}

	/** Waits (at most 30 s) until the process is in the state and none of its jobs due soon is pending; gives its state. */
	public static String waitFor(long procInstId, String state) throws Exception {
		String now = null;
		// Polls every 200 ms and returns the last state seen, which may differ from the wanted one
		// after 30 s; callers assert equality.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			// get(0) throws if the process row does not exist. The state is trimmed so trailing
			// blanks do not fail the comparison.
			now = String.valueOf(TestHost.query("SELECT fstate FROM t_isc_sf_proc_inst WHERE fid = ?", procInstId).get(0).get("fstate")).trim();
			// Unfinished jobs scheduled within the next 5 s keep the wait going, so a state the
			// process is about to leave is not taken as final. Jobs due later are ignored.
			if (now.equals(state) && TestHost.query("SELECT fid FROM t_isc_job_inst WHERE fjob_owner = ? AND fstate NOT IN ('COMPLETE','FAILED','TERMINATED') AND fscheduled_time < ?",
					procInstId, new Timestamp(System.currentTimeMillis() + 5000)).isEmpty()) {
				break;
			}
		}
		return now;
	}

	/** Deletes the flows (releases, processes, their jobs and logs, host schedules) and the types made so far. */
	public static void cleanUp() throws Exception {
		for (long flow : FLOWS) {
			for (DataRow r : TestHost.query("SELECT fid FROM t_isc_service_flow_r WHERE fflow_id = ?", flow)) {
				long rid = ((Number) r.get("fid")).longValue();
				// Jobs and logs go before the process instances, because both deletes find their
				// rows through t_isc_sf_proc_inst.
				TestHost.update("DELETE FROM t_isc_job_inst WHERE fjob_owner IN (SELECT fid FROM t_isc_sf_proc_inst WHERE freleased_flow = ?)", rid);
				TestHost.update("DELETE FROM t_isc_sf_proc_log WHERE fproc_inst IN (SELECT fid FROM t_isc_sf_proc_inst WHERE freleased_flow = ?)", rid);
				TestHost.update("DELETE FROM t_isc_sf_proc_inst WHERE freleased_flow = ?", rid);
				TestHost.update("DELETE FROM t_isc_service_flow_r_l WHERE fid = ?", rid);
			}
			TestHost.update("DELETE FROM t_isc_service_flow_r WHERE fflow_id = ?", flow);
			TestHost.update("DELETE FROM t_isc_service_flow_var WHERE fid = ?", flow);
			TestHost.update("DELETE FROM t_isc_service_flow_res WHERE fid = ?", flow);
			TestHost.update("DELETE FROM t_isc_service_flow_l WHERE fid = ?", flow);
			TestHost.update("DELETE FROM t_isc_service_flow WHERE fid = ?", flow);
			// The host schedule of a flow is numbered iscb-sf-<definition id>. Its job parameters
			// go first, because they are found through t_sch_job.
			TestHost.update("DELETE FROM t_sch_job_param WHERE fid IN (SELECT fid FROM t_sch_job WHERE fnumber = ?)", "iscb-sf-" + flow);
			TestHost.update("DELETE FROM t_sch_job WHERE fnumber = ?", "iscb-sf-" + flow);
			TestHost.update("DELETE FROM t_sch_schedule WHERE fnumber = ?", "iscb-sf-" + flow);
		}
		for (long t : TYPES) {
			TestHost.update("DELETE FROM t_isc_type_simple_value_l WHERE fid = ?", t);
			TestHost.update("DELETE FROM t_isc_type_simple_value WHERE fid = ?", t);
		}
		// Clearing the lists stops a later cleanUp from deleting these ids again.
		FLOWS.clear();
		TYPES.clear();
	}
}
