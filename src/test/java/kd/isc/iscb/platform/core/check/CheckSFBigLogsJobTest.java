/*
 * Releases a minimal start-to-end flow and inserts two failed process instances of its released
 * version directly with SQL. One instance has a context of MAX_SIZE + 5 characters, the other a
 * context of 100. The test then runs CheckSFBigLogsJob through the job engine and reads the check
 * log it writes. The expected content is a JSON object that maps the flow id to the oversized
 * length, so the small instance must not appear. Cleanup after each test deletes the instances,
 * the job instance, the log row with fid 1 and the flow with its dependent rows.
 */
package kd.isc.iscb.platform.core.check;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.util.misc.Json;

/** CHECK_SF_BIGLOGS: a process whose context exceeds 20 MB is found and reported per flow in T_ISC_CHECK_LOG; small ones are not. */
public class CheckSFBigLogsJobTest {
	/**
	 * Fixed ids let the instances be inserted with plain SQL and deleted exactly.
	 */
	private static final long BIG = 918000000000000601L, SMALL = 918000000000000602L;
	private long flow, jobId;

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_isc_sf_proc_inst WHERE fid IN (?, ?)", BIG, SMALL);
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fid = ?", jobId);
		TestHost.update("DELETE FROM t_isc_check_log WHERE fid = 1");
		// Each clause is completed with the flow id; the _r_l rows are found by a subselect on
		// t_isc_service_flow_r, so they must be deleted while those rows still exist.
		for (String t : new String[] { "t_isc_service_flow_r_l WHERE fid IN (SELECT fid FROM t_isc_service_flow_r WHERE fflow_id = ?)",
				"t_isc_service_flow_r WHERE fflow_id = ?", "t_isc_service_flow_l WHERE fid = ?", "t_isc_service_flow WHERE fid = ?" }) {
			TestHost.update("DELETE FROM " + t, flow);
		}
	}

	/**
	 * Adds a node map keyed by its id, which also serves as its title.
	 */
	private static void node(Map<String, Object> nodes, String id, String type) {
		Map<String, Object> n = new LinkedHashMap<String, Object>();
		n.put("id", id);
		n.put("title", id);
		n.put("type", type);
		nodes.put(id, n);
	}

	@Test
	public void bigContextIsReportedByFlow() throws Exception {
		TestHost.startEngine();
		Map<String, Object> nodes = new LinkedHashMap<String, Object>(), links = new LinkedHashMap<String, Object>(), link = new LinkedHashMap<String, Object>();
		node(nodes, "start", "ManualStarter");
		node(nodes, "end", "End");
		link.put("id", "l");
		link.put("type", "NormalTransition");
		link.put("from", "start");
		link.put("to", "end");
		links.put("l", link);
		Map<String, Object> diagram = new LinkedHashMap<String, Object>();
		diagram.put("nodes", nodes);
		diagram.put("links", links);
		DynamicObject f = BusinessDataServiceHelper.newDynamicObject("isc_service_flow");
		f.set("number", "CheckSFBigLogsJobTest");
		f.set("name", "CheckSFBigLogsJobTest");
		f.set("enable", "1");
		f.set("init_mode", "MANUAL");
		f.set("loglevel", "INFO");
		// The diagram is stored as a JSON string of nodes and links, each keyed by id.
		f.set("diagram", Json.toString(diagram));
		SaveServiceHelper.save(new DynamicObject[] { f });
		flow = f.getLong("id");
		// Releasing yields a separate released-flow id, and the instances must reference that id
		// rather than the design id in flow.
		ServiceFlowReleaser.releaseDefine(flow);
		long released = ServiceFlowParser.findReleasedFlowId(flow);
		// repeat('x', ?) builds the context inside the database, so the oversized text is never
		// sent as a parameter.
		String ins = "INSERT INTO t_isc_sf_proc_inst (fid, fnumber, freleased_flow, fstate, fcontext_tag) VALUES (?, 'CheckSFBigLogsJobTest', ?, 'Failed', repeat('x', ?))";
		TestHost.update(ins, BIG, released, CheckSFBigLogsJob.MAX_SIZE + 5);
		TestHost.update(ins, SMALL, released, 100);

		jobId = JobEngine.submit(new CheckSFBigLogsJob("CheckSFBigLogsJobTest", "{}"));
		// The job must end in state COMPLETE before its log is read.
		assertEquals("COMPLETE", TestHost.waitForJob(jobId));
		String content = String.valueOf(TestHost.query("SELECT fcontent FROM t_isc_check_log WHERE fid = 1").get(0).get("fcontent"));
		// Both sides are parsed, so JSON formatting does not matter; for flow id F the expected
		// object is {"F": MAX_SIZE + 5}, with no entry for SMALL's 100 characters.
		assertEquals(Json.toObject("{\"" + flow + "\":" + (CheckSFBigLogsJob.MAX_SIZE + 5) + "}"), Json.toObject(content));
	}
}
