package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.db.DataRow;

/** Runs on pushed rows (synchronous push, asynchronous start), row errors, log retry and the "already running" rule. */
public class DataCopyPushTest {
	private DcFixture fx;

	@After
	public void cleanUp() throws Exception {
		if (fx != null) {
			fx.close();
		}
	}

	private static Map<String, Object> row(long id, String name, int qty) {
		return DcFixture.map("fid", id, "fname", name, "fqty", qty);
	}

	/** A row the target refuses fails alone (ResumeOnError): state P, counters, an error log; retryLog redoes it once fixed. */
	@Test
	public void pushLogsFailedRowAndRetryLogRedoesIt() throws Exception {
		fx = new DcFixture("DcPushRetry", "self");
		// batch_size 1 puts each row in its own batch, so a refused row fails alone;
		// pushInBatchModeFailsTheWholeBatch shows the opposite without it.
		fx.scheme("fqty", "ResumeOnError", "batch_size", 1);
		// The check constraint makes the target refuse only row 2 (fqty -2).
		TestHost.update("ALTER TABLE " + fx.tar + " ADD CONSTRAINT " + fx.tar + "_ck CHECK (fqty >= 0)");
		Map<String, Object> r = DataCopyOpenApi.push(fx.p + "_tr", Arrays.asList(row(1, "a", 1), row(2, "b", -2), row(3, "c", 3)));
		// total_count counts all three pushed rows, the failed one included.
		assertEquals(r.toString(), 3, r.get("total_count"));
		assertEquals(Arrays.asList("1:a:1", "3:c:3"), fx.target());
		DataRow exe = TestHost.query("SELECT fid, fstate, fsuccess_count, ffailed_count FROM t_isc_data_copy_execution WHERE fdata_copy_trigger = ?",
				fx.trigger).get(0);
		assertEquals("P", String.valueOf(exe.get("fstate")).trim());
		assertEquals(2, ((Number) exe.get("fsuccess_count")).intValue());
		assertEquals(1, ((Number) exe.get("ffailed_count")).intValue());
		// Exactly one log is expected, and only for the refused row; the written rows leave none
		// here.
		List<DataRow> logs = TestHost.query("SELECT fid, fstate FROM t_isc_data_copy_exec_log WHERE fdata_copy_execution = ?", exe.get("fid"));
		assertEquals(1, logs.size());
		assertEquals("F", String.valueOf(logs.get(0).get("fstate")).trim());

		// The constraint is dropped first, so the retried row can now be written.
		TestHost.update("ALTER TABLE " + fx.tar + " DROP CONSTRAINT " + fx.tar + "_ck");
		Map<String, Object> retry = DataCopyOpenApi.retryLog(String.valueOf(logs.get(0).get("fid")));
		assertEquals(retry.toString(), Boolean.TRUE, retry.get("success"));
		assertEquals(Arrays.asList("1:a:1", "2:b:-2", "3:c:3"), fx.target());
		assertEquals("S", String.valueOf(TestHost.query("SELECT fstate FROM t_isc_data_copy_exec_log WHERE fid = ?", logs.get(0).get("fid"))
				.get(0).get("fstate")).trim());
	}

	/** retryLog of a failed row of a run with a parameter filter redoes the row with the run's parameter values. */
	@Test
	public void retryLogOfRunWithParameter() throws Exception {
		fx = new DcFixture("DcRetryParam", "self");
		fx.scheme("fqty", "ResumeOnError", "batch_size", 1);
		// With minqty 2 the filter fqty > 2 keeps both source rows (5 and 6), so the only failure
		// comes from the constraint.
		fx.addFilter("fqty", ">", "minqty");
		fx.insertSource(new Object[] { 1L, "a", 5 }, new Object[] { 2L, "bad", 6 });
		// The constraint refuses only the row named 'bad'.
		TestHost.update("ALTER TABLE " + fx.tar + " ADD CONSTRAINT " + fx.tar + "_ck CHECK (fname <> 'bad')");
		DataCopyOpenApi.syncExecute(fx.p + "_tr", DcFixture.map("minqty", 2));
		// The run leaves a single log row, the one for the refused row, so get(0) is the row to
		// retry.
		Object log = TestHost.query("SELECT fid FROM t_isc_data_copy_exec_log WHERE fdata_copy_trigger = ?", fx.trigger).get(0).get("fid");
		TestHost.update("ALTER TABLE " + fx.tar + " DROP CONSTRAINT " + fx.tar + "_ck");
		Map<String, Object> retry = DataCopyOpenApi.retryLog(String.valueOf(log));
		assertEquals(retry.toString(), Boolean.TRUE, retry.get("success"));
		assertEquals(Arrays.asList("1:a:5", "2:bad:6"), fx.target());
		assertEquals("S", String.valueOf(TestHost.query("SELECT fstate FROM t_isc_data_copy_exec_log WHERE fid = ?", log).get(0).get("fstate")).trim());
	}

	/** In batch mode a refused batch fails as a whole: every row of it is counted failed and logged, the run ends F. */
	@Test
	public void pushInBatchModeFailsTheWholeBatch() throws Exception {
		fx = new DcFixture("DcPushBatch", "self");
		// Without batch_size 1 the three rows are written as one batch, so one refused row fails
		// all three.
		fx.scheme("fqty", "ResumeOnError");
		TestHost.update("ALTER TABLE " + fx.tar + " ADD CONSTRAINT " + fx.tar + "_ck CHECK (fqty >= 0)");
		DataCopyOpenApi.push(fx.p + "_tr", Arrays.asList(row(1, "a", 1), row(2, "b", -2), row(3, "c", 3)));
		DataRow exe = TestHost.query("SELECT fid, fstate, fsuccess_count, ffailed_count FROM t_isc_data_copy_execution WHERE fdata_copy_trigger = ?",
				fx.trigger).get(0);
		assertEquals("F", String.valueOf(exe.get("fstate")).trim());
		assertEquals(0, ((Number) exe.get("fsuccess_count")).intValue());
		assertEquals(3, ((Number) exe.get("ffailed_count")).intValue());
		assertEquals(3, TestHost.query("SELECT fid FROM t_isc_data_copy_exec_log WHERE fdata_copy_execution = ?", exe.get("fid")).size());
	}

	/** Stop at the first error in batch mode: the rows before the failed one are written and finished, later rows are not. */
	@Test
	public void breakOnErrorInBatchModeStopsAtTheFailedRow() throws Exception {
		fx = new DcFixture("DcPushBreak", "self");
		fx.scheme("fqty", "BreakOnError");
		// fid "bad" is not a number, so the second row fails and row 9 after it is never written.
		DataCopyOpenApi.push(fx.p + "_tr", Arrays.asList(row(8, "a", 8), DcFixture.map("fid", "bad", "fname", "b", "fqty", 1), row(9, "c", 9)));
		assertEquals(Arrays.asList("8:a:8"), fx.target());
	}

	/** start(trigger, rows) stores the rows on the execution; the job engine runs it as a light task. */
	@Test
	public void startRunsPushedRowsInBackground() throws Exception {
		TestHost.startEngine();
		fx = new DcFixture("DcPushAsync", "self");
		fx.scheme("fqty", "ResumeOnError");
		// start takes the trigger id, not its number, and answers with the execution id.
		Long id = DataCopyOpenApi.start(fx.trigger, Arrays.asList(row(7, "x", 70), row(8, "y", 80)));
		DataRow exe = fx.waitForExecution(id);
		assertEquals("S", String.valueOf(exe.get("fstate")).trim());
		assertEquals(2, ((Number) exe.get("ftotal_count")).intValue());
		assertEquals(Arrays.asList("7:x:70", "8:y:80"), fx.target());
	}

	/** A pull run is refused while another pull run of the trigger is waiting; pushed runs are not. */
	@Test
	public void secondPullRunIsRefusedWhileOneIsPending() throws Exception {
		fx = new DcFixture("DcPushBusy", "self");
		fx.scheme("fqty", "ResumeOnError");
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(fx.trigger, "isc_data_copy_trigger");
		assertNotNull(DataCopyTask.create(trigger, null, DataCopyTask.InitType.TIMER));
		// The first TIMER task is still pending, so a second pull task is not created.
		assertNull(DataCopyTask.create(trigger, null, DataCopyTask.InitType.TIMER));
		// A PUSH task is still created while the pull task waits.
		assertNotNull(DataCopyTask.create(fx.trigger, Arrays.asList(row(1, "a", 1)), DataCopyTask.InitType.PUSH));
		// doCopy is a pull run too, so it is refused by the same pending task.
		Map<String, Object> r = DataCopyOpenApi.doCopy(fx.p + "_tr", null, null);
		assertEquals(Boolean.FALSE, r.get("success"));
	}
}
