/*
 * Checks how SolutionResourceCompareJob sets the importing operation for each main resource of a
 * compare record, with database links as the resources. Each test saves links with chosen modify
 * times. compare then saves the record with the fixed id COMP listing links exported at a given
 * time, runs the job, and checks that it finished and the record is COMPARED. It returns the main
 * rows ordered by pk, so they line up with the ascending ids. cleanUp removes the record, the
 * links and the job instance after each test.
 */
package kd.isc.iscb.platform.core.solution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DataRow;

/** SOLUTION_COMPARE: a solution's main resources against the local ones: changed here since → UPDATE (with content), gone here → DELETE, else IGNORE. */
public class SolutionResourceCompareJobTest {
	/**
	 * Fixed ids of equal length in ascending order, so ordering the string pk gives L1, L2, L3. L3
	 * is never saved as a link.
	 */
	private static final long COMP = 918000000000000901L, L1 = 918000000000000902L, L2 = 918000000000000903L, L3 = 918000000000000904L;
	private long jobId;

	@After
	public void cleanUp() throws Exception {
		for (String t : new String[] { "t_isc_resource_compare", "t_isc_resource_compare_mr", "t_isc_resource_compare_rr" }) {
			TestHost.update("DELETE FROM " + t + " WHERE fid = ?", COMP);
		}
		TestHost.update("DELETE FROM t_isc_database_link WHERE fid IN (?, ?)", L1, L2);
		TestHost.update("DELETE FROM t_isc_database_link_l WHERE fid IN (?, ?)", L1, L2);
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fid = ?", jobId);
	}

	/**
	 * Builds an unsaved link with a given id and a modifytime in milliseconds, so a test can place
	 * the local change before or after the export time.
	 */
	private static DynamicObject link(long id, long modified) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		o.set("id", id);
		o.set("number", "SolutionCompare" + id);
		o.set("name", "SolutionCompare");
		o.set("database_type", "self");
		o.set("modifytime", new Timestamp(modified));
		return o;
	}

	/** Saves a compare record listing the links ids as main resources exported at `at`, runs the job and returns its main rows by pk. */
	private List<DataRow> compare(long at, long... ids) throws Exception {
		DynamicObject comp = BusinessDataServiceHelper.newDynamicObject("isc_resource_compare");
		comp.set("id", COMP);
		comp.set("number", "SolutionResourceCompareJobTest");
		for (long id : ids) {
			DynamicObject e = comp.getDynamicObjectCollection("main_resources").addNew();
			// Every entry is typed as a database link through its object-type record, with the pk
			// as text and the same export time at.
			e.set("main_res_type", BusinessDataServiceHelper.loadSingleFromCache("isc_database_link", "bos_objecttype"));
			e.set("main_res_pk", String.valueOf(id));
			e.set("main_res_number", "SolutionCompare" + id);
			e.set("main_res_time", new Timestamp(at));
		}
		SaveServiceHelper.save(new DynamicObject[] { comp });

		// The job finds the record through the id in its JSON parameter.
		jobId = JobEngine.submit(new SolutionResourceCompareJob("SolutionResourceCompareJobTest", "{\"id\":" + COMP + "}"));
		assertEquals("COMPLETE", TestHost.waitForJob(jobId));
		// Besides the job reaching COMPLETE, the record's progress must be COMPARED.
		assertEquals("COMPARED", TestHost.query("SELECT fprogress FROM t_isc_resource_compare WHERE fid = ?", COMP).get(0).get("fprogress"));
		return TestHost.query("SELECT fmain_res_pk, fmain_importing_operation, fmain_res_content_tag, fmain_local_time"
				+ " FROM t_isc_resource_compare_mr WHERE fid = ? ORDER BY fmain_res_pk", COMP);
	}

	@Test
	public void changedLocalResourceIsMarkedForUpdate() throws Exception {
		TestHost.startEngine();
		long now = System.currentTimeMillis();
		// L1 changes now and L2 a minute ago. With the export set half a minute ago, only L1 is
		// newer than its exported time.
		SaveServiceHelper.save(new DynamicObject[] { link(L1, now), link(L2, now - 60000) });
		List<DataRow> rows = compare(now - 30000, L1, L2);
		assertEquals(2, rows.size());
		assertEquals("UPDATE", rows.get(0).get("fmain_importing_operation"));
		// The UPDATE row also carries content, and that content includes the link's number.
		assertTrue(String.valueOf(rows.get(0).get("fmain_res_content_tag")).contains("\"number\":\"SolutionCompare" + L1 + "\""));
		assertEquals("IGNORE", rows.get(1).get("fmain_importing_operation"));
		// The IGNORE row still records the local modify time, now - 60000.
		assertEquals(now - 60000, ((Timestamp) rows.get(1).get("fmain_local_time")).getTime());
	}

	@Test
	public void resourceGoneLocallyIsMarkedForDelete() throws Exception {
		TestHost.startEngine();
		long now = System.currentTimeMillis();
		SaveServiceHelper.save(new DynamicObject[] { link(L2, now - 60000) });
		List<DataRow> rows = compare(now - 30000, L2, L3); // L3 was never saved here
		assertEquals(2, rows.size());
		// L2 is older than the export, so it gets IGNORE. L3 has no local record, so it gets
		// DELETE with no local time.
		assertEquals("IGNORE", rows.get(0).get("fmain_importing_operation"));
		assertEquals("DELETE", rows.get(1).get("fmain_importing_operation"));
		assertEquals(null, rows.get(1).get("fmain_local_time"));
	}
}
