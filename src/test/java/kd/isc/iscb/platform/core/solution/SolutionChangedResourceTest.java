package kd.isc.iscb.platform.core.solution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DataRow;

/** The solution centre over resources saved (and changed) through their save operation, which stamps modifytime. */
public class SolutionChangedResourceTest {
	private static final String P = "SolutionChangedResourceTest";
	private long link, ds, meta, doc, job;

	private static long save(String entity, String json) {
		return (Long) Launcher.save(entity, JSON.parseObject(json)).getSuccessPkIds().get(0);
	}

	private static DynamicObject type(String entity) {
		return BusinessDataServiceHelper.loadSingleFromCache(entity, "bos_objecttype");
	}

	@Before
	public void setUp() {
		TestHost.startEngine();
		link = save("isc_database_link", "{number:'" + P + "_l', name:'l', database_type:'self'}");
		ds = save("isc_data_source", "{number:'" + P + "_d', name:'d', dblink:" + link + "}");
		meta = save("isc_metadata_schema", "{number:'" + P + "_m', name:'m', full_name:'t_x', type:'TABLE', group:" + ds + "}");
	}

	@After
	public void tearDown() throws Exception {
		for (String t : new String[] { "t_isc_database_link", "t_isc_datasource", "t_isc_dataschema", "t_isc_solution_center_m", "t_isc_solution_m_mr",
				"t_isc_solution_m_rr", "t_isc_resource_compare", "t_isc_resource_compare_mr", "t_isc_resource_compare_rr" }) {
			TestHost.update("DELETE FROM " + t + " WHERE fid IN (?, ?, ?, ?)", link, ds, meta, doc);
		}
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fid = ?", job);
	}

	/** UPDATE_REF lists the references of the main resource (read and rewritten) with their modify time, and the package size as text. */
	@Test
	public void updateRefListsReferencesWithTheirTime() throws Exception {
		DynamicObject sol = BusinessDataServiceHelper.newDynamicObject("isc_solution_center_m");
		sol.set("number", P);
		sol.set("name", P);
		DynamicObject old = sol.getDynamicObjectCollection("ref_resources").addNew();
		old.set("ref_res_type", type("isc_data_source"));
		old.set("ref_res_pk", String.valueOf(ds));
		SaveServiceHelper.save(new DynamicObject[] { sol });
		doc = sol.getLong("id");
		String param = "{\"id\":" + doc + ",\"main_resources\":[{\"main_res_pk\":\"" + meta + "\",\"main_res_type\":\"isc_metadata_schema\"}]}";
		job = JobEngine.submit(new UpdateRefResourceJob(P, param));
		assertEquals("COMPLETE", TestHost.waitForJob(job));
		List<DataRow> rows = TestHost.query("SELECT fref_res_type, fref_res_time FROM t_isc_solution_m_rr WHERE fid = ? ORDER BY fref_res_type", doc);
		assertEquals(1, rows.size()); // links are never exported
		assertEquals("isc_data_source", rows.get(0).get("fref_res_type"));
		assertNotNull(rows.get(0).get("fref_res_time"));
		assertTrue(String.valueOf(TestHost.query("SELECT fsize FROM t_isc_solution_center_m WHERE fid = ?", doc).get(0).get("fsize")).endsWith("B"));
	}

	/** the package size reads no image from an address of this machine or its network */
	@Test
	public void updateRefReadsNoLogoFromALocalAddress() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			DynamicObject sol = BusinessDataServiceHelper.newDynamicObject("isc_solution_center_m");
			sol.set("number", P);
			sol.set("name", P);
			sol.set("logo", "http://127.0.0.1:" + server.getLocalPort() + "/logo.png");
			SaveServiceHelper.save(new DynamicObject[] { sol });
			doc = sol.getLong("id");
			job = JobEngine.submit(new UpdateRefResourceJob(P, "{\"id\":" + doc + ",\"main_resources\":[]}"));
			assertEquals("FAILED", TestHost.waitForJob(job));
			server.setSoTimeout(100);
			server.accept().close();
			fail("the logo was requested from this machine");
		} catch (SocketTimeoutException e) {
			// nothing connected
		}
	}

	/** SOLUTION_COMPARE marks a main resource changed here since the solution took it for UPDATE. */
	@Test
	public void compareMarksChangedResourceForUpdate() throws Exception {
		DynamicObject comp = BusinessDataServiceHelper.newDynamicObject("isc_resource_compare");
		comp.set("number", P);
		DynamicObject e = comp.getDynamicObjectCollection("main_resources").addNew();
		e.set("main_res_type", type("isc_data_source"));
		e.set("main_res_pk", String.valueOf(ds));
		e.set("main_res_time", new Timestamp(System.currentTimeMillis() - 1000));
		SaveServiceHelper.save(new DynamicObject[] { comp });
		doc = comp.getLong("id");
		save("isc_data_source", "{id:" + ds + ", number:'" + P + "_d', name:'changed', dblink:" + link + "}");
		job = JobEngine.submit(new SolutionResourceCompareJob(P, "{\"id\":" + doc + "}"));
		assertEquals("COMPLETE", TestHost.waitForJob(job));
		assertEquals("UPDATE", TestHost.query("SELECT fmain_importing_operation FROM t_isc_resource_compare_mr WHERE fid = ?", doc).get(0).get("fmain_importing_operation"));
	}
}
