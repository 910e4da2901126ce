package kd.isc.iscb.platform.core.imp;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.job.JobEngine;

/** The import job of parsed resources (RES_IMP2): imports READY rows, omits ignored rows and existing references. */
public class FileResourceImportJobTest {
	/**
	 * Fixed ids. The entry rows use HEADER + 1 to HEADER + 3 as fentryid.
	 */
	private static final long HEADER = 918000000000000301L, META = 918000000000000302L;
	private long ds, jobId;

	@After
	public void cleanUp() throws Exception {
		for (String t : new String[] { "t_iscb_dts_imp_header", "t_iscb_dts_imp_mrs2", "t_iscb_dts_imp_rrs2", "t_isc_job_inst" }) {
			// The job instance row is keyed by jobId, every other table by HEADER.
			TestHost.update("DELETE FROM " + t + " WHERE fid = ?", t.endsWith("inst") ? jobId : HEADER);
		}
		for (String t : new String[] { "t_isc_dataschema", "t_isc_dataschema_l", "t_isc_datasource", "t_isc_datasource_l" }) {
			TestHost.update("DELETE FROM " + t + " WHERE fid IN (?, ?)", ds, META);
		}
	}

	private static void row(String table, long entry, String op, String entity, Object pk, String json) throws Exception {
		// Each row starts READY, with ftype set to the entity title and fres_pk stored as text.
		TestHost.update("INSERT INTO " + table + " (fid, fentryid, fseq, foperation, fname, fnumber, ftype, fstate, fcontent, fres_pk) VALUES (?, ?, 1, ?, 'n', 'n', ?, 'READY', ?, ?)",
				HEADER, entry, op, FileResourceUtil.getEntityTitle(entity), json, String.valueOf(pk));
	}

	@Test
	public void importsReadyRowsAndOmitsTheRest() throws Exception {
		TestHost.startEngine();
		Map<String, Object> m = new HashMap<>();
		m.put("number", "FileResourceImportJobTest");
		m.put("name", "local");
		ds = (Long) Launcher.save("isc_data_source", m).getSuccessPkIds().get(0);
		TestHost.update("INSERT INTO t_iscb_dts_imp_header (fid, fres_type, fprogress, fstate) VALUES (?, ?, 'PARSED', 'READY')", HEADER,
				FileResourceUtil.getEntityTitle("isc_metadata_schema"));
		// A reference to a data source that already exists: expected OMITTED, and its name stays
		// "local", not "remote".
		row("t_iscb_dts_imp_rrs2", HEADER + 1, "INSERT", "isc_data_source", ds,
				"{\"$entityname\":\"isc_data_source\",\"$isref\":false,\"id\":" + ds + ",\"number\":\"FileResourceImportJobTest\",\"name\":{\"zh_CN\":\"remote\"}}");
		row("t_iscb_dts_imp_mrs2", HEADER + 2, "UPDATE", "isc_metadata_schema", META, "{\"$entityname\":\"isc_metadata_schema\",\"$isref\":false,\"id\":" + META
				+ ",\"number\":\"FileResourceImportJobTest\",\"name\":{\"zh_CN\":\"M\"},\"type\":\"TABLE\",\"full_name\":\"t_x\",\"group\":" + ds + "}");
		// An IGNORE row counts as ignored, and its content "{}" is never imported.
		row("t_iscb_dts_imp_mrs2", HEADER + 3, "IGNORE", "isc_metadata_schema", META + 1, "{}");

		jobId = JobEngine.submit(new FileResourceImportJob(HEADER, "FileResourceImportJobTest"));
		// On failure, the message shows the job instance's remark.
		assertEquals(String.valueOf(TestHost.query("SELECT fremark FROM t_isc_job_inst WHERE fid = ?", jobId)), "COMPLETE", TestHost.waitForJob(jobId));
		// 3 rows in total: 1 success (the schema), 2 ignored (the IGNORE row and the existing
		// reference), 0 failures.
		assertEquals("IMPORTED:SUCCESS:总计处理：3，成功：1，忽略：2；失败：0", String.valueOf(
				TestHost.query("SELECT fprogress || ':' || fstate || ':' || fremark AS s FROM t_iscb_dts_imp_header WHERE fid = ?", HEADER).get(0).get("s")));
		assertEquals("OMITTED", TestHost.query("SELECT fstate FROM t_iscb_dts_imp_rrs2 WHERE fentryid = ?", HEADER + 1).get(0).get("fstate"));
		assertEquals("SUCCESS", TestHost.query("SELECT fstate FROM t_iscb_dts_imp_mrs2 WHERE fentryid = ?", HEADER + 2).get(0).get("fstate"));
		assertEquals("M", BusinessDataServiceHelper.loadSingle(META, "isc_metadata_schema").getString("name"));
		assertEquals("local", BusinessDataServiceHelper.loadSingle(ds, "isc_data_source").getString("name"));
	}
}
