/*
 * Submits the health check job with a parameter map that names every check item, then checks its
 * records once it completes. A PostgreSQL link with license_info "no" is saved first so the
 * licence check has a risk to find. cleanUp removes that link and the job instance, and deletes
 * all rows of the three check tables.
 */
package kd.isc.iscb.platform.core.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.launcher.Launcher;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJob;
import kd.isc.iscb.util.db.DataRow;

/** The health check job (ISC_HEALTH_CHECK) runs every check item of the catalogue and records the risks found. */
public class CheckHealthJobTest {
	private long link, jobId;

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_isc_database_link WHERE fid = ?", link);
		TestHost.update("DELETE FROM t_isc_database_link_l WHERE fid = ?", link);
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fid = ?", jobId);
		for (String t : new String[] { "t_isc_res_check_record", "t_isc_res_check_list", "t_isc_res_check_result" }) {
			// No WHERE clause, so every row of these tables goes, not only this test's.
			TestHost.update("DELETE FROM " + t);
		}
	}

	@Test
	public void allCheckItemsRunAndRecordRisks() throws Exception {
		TestHost.startEngine();
		Map<String, Object> m = new HashMap<>();
		m.put("number", "CheckHealthJobTest");
		m.put("name", "CheckHealthJobTest");
		m.put("database_type", "PostgreSQL");
		m.put("license_info", "no");
		link = (Long) Launcher.save("isc_database_link", m).getSuccessPkIds().get(0);
		Map<String, String> params = new HashMap<>();
		// Item numbers are the group plus "_0" plus an index. For example, connection with count 4
		// gives connection_01 to connection_04. The counts add up to 21, the size of the check
		// list expected below.
		String[] groups = { "connection", "datacopy", "apic", "message", "serviceflow", "other" };
		int[] counts = { 4, 5, 7, 2, 1, 2 };
		for (int g = 0; g < groups.length; g++) {
			for (int i = 1; i <= counts[g]; i++) {
				String n = groups[g] + "_0" + i;
				params.put(n, n);
			}
		}
		// submit returns the job instance id, which waitForJob follows to its final state.
		jobId = JobEngine.submit(new CheckHealthJob(JSON.toJSONString(params), "CheckHealthJobTest"));
		String state = TestHost.waitForJob(jobId);
		// The job's remark is used as the failure message, so a state other than COMPLETE shows
		// why.
		assertEquals(String.valueOf(TestHost.query("SELECT fremark FROM t_isc_job_inst WHERE fid = ?", jobId)), "COMPLETE", state);

		assertEquals("已完成", Util.getRecordValue("checkstatus"));
		assertEquals(21, TestHost.query("SELECT fid FROM t_isc_res_check_list").size());
		List<DataRow> risks = TestHost.query("SELECT fcheck_number, fresource_number FROM t_isc_res_check_result WHERE frisk_number = 'LinkNoLicenseCheck'");
		assertTrue(risks.toString(), risks.toString().contains("CheckHealthJobTest"));
		// The licence risk is filed under connection_04, the fourth connection item.
		assertEquals("connection_04", risks.get(0).get("fcheck_number"));
		// The handler's rating for one risk against the recorded count of this risk must be
		// Critical.
		assertEquals(RiskRank.Critical, RiskHandlers.getHandler("LinkNoLicenseCheck").calcRiskInfo(1, Util.getRiskCount("LinkNoLicenseCheck")).getRiskRank());
	}
}
