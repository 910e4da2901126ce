/*
 * Makes a data copy fail on purpose and redoes the failed rows as a job. A check constraint on the
 * target rejects both pushed rows, which gives two failed logs. The second log then loses its
 * source data, the constraint is dropped, and ExecutionLogRedoJob is submitted with both log ids.
 * Once the job completes, the first log must be S, the second N, and the target must hold one row.
 */
package kd.isc.iscb.platform.core.dc.e;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DataRow;

/** The bulk redo of failed row logs as a job (DC_LOG_REDO): a log with its source row is written again, one without is omitted. */
public class ExecutionLogRedoJobTest {
	private DcFixture fx;
	private long job;

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fid = ?", job);
		if (fx != null) {
			fx.close();
		}
	}

	@Test
	public void redoJobRetriesOrOmitsEachLog() throws Exception {
		TestHost.startEngine();
		fx = new DcFixture("DcLogRedo", "self");
		// With batch_size 1 each row is written on its own, so each failing row gets its own log,
		// and two are asserted below.
		fx.scheme("fqty", "ResumeOnError", "batch_size", 1);
		// Both pushed rows have a negative fqty (-1 and -2), so the constraint rejects both.
		TestHost.update("ALTER TABLE " + fx.tar + " ADD CONSTRAINT " + fx.tar + "_ck CHECK (fqty >= 0)");
		DataCopyOpenApi.push(fx.p + "_tr", Arrays.asList(DcFixture.map("fid", 1L, "fname", "a", "fqty", -1),
				DcFixture.map("fid", 2L, "fname", "b", "fqty", -2)));
		Object exe = TestHost.query("SELECT fid FROM t_isc_data_copy_execution WHERE fdata_copy_trigger = ?", fx.trigger).get(0).get("fid");
		Map<String, Object> logs = DataCopyOpenApi.queryExecutionLogs(String.valueOf(exe), 10);
		assertEquals(2, ((List<?>) logs.get("data")).size());
		List<Object> ids = new ArrayList<Object>();
		for (DataRow l : TestHost.query("SELECT fid FROM t_isc_data_copy_exec_log WHERE fdata_copy_execution = ? ORDER BY fid", exe)) {
			ids.add(l.get("fid"));
		}
		// The ids are in fid order, so this clears the source data of the second log only; the job
		// then has nothing to write for it.
		TestHost.update("UPDATE t_isc_data_copy_exec_log SET fsource_data_tag = NULL WHERE fid = ?", ids.get(1));
		// The constraint goes before the job runs, so retrying the first row can succeed.
		TestHost.update("ALTER TABLE " + fx.tar + " DROP CONSTRAINT " + fx.tar + "_ck");

		// The job id is kept in a field so cleanup deletes its t_isc_job_inst row.
		job = JobEngine.submit(new ExecutionLogRedoJob(ids));
		assertEquals("COMPLETE", TestHost.waitForJob(job));
		List<String> states = new ArrayList<String>();
		for (DataRow l : TestHost.query("SELECT fstate FROM t_isc_data_copy_exec_log WHERE fdata_copy_execution = ? ORDER BY fid", exe)) {
			states.add(String.valueOf(l.get("fstate")).trim());
		}
		assertEquals(Arrays.asList("S", "N"), states);
		assertEquals(1, fx.target().size());
	}
}
