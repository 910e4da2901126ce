package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.db.DataRow;

/** Managing executions: redo a finished one, cancel a queued one, and the monitor that restarts one orphaned by a crash. */
public class DataCopyExecutionAdminTest {
	private DcFixture fx;

	/**
	 * Every test starts from one source row, 1:a:10.
	 */
	@Before
	public void setUp() throws Exception {
		TestHost.startEngine();
		fx = new DcFixture("DcExeAdmin", "self");
		fx.scheme("fqty", "ResumeOnError");
		fx.insertSource(new Object[] { 1L, "a", 10 });
	}

	@After
	public void cleanUp() throws Exception {
		if (fx != null) {
			fx.close();
		}
	}

	/**
	 * Only creates the execution record; nothing runs until DataCopyTask.start.
	 */
	private long create() {
		DynamicObject t = BusinessDataServiceHelper.loadSingle(fx.trigger, "isc_data_copy_trigger");
		return DataCopyTask.create(t, Collections.<String, Object>emptyMap(), DataCopyTask.InitType.MANUAL).getLong("id");
	}

	private static String state(DataRow exe) {
		return String.valueOf(exe.get("fstate")).trim();
	}

	/** A redo runs the same execution again on the current source, counting one more run; not while another run is pending. */
	@Test
	public void redoRunsTheExecutionAgain() throws Exception {
		long id = create();
		DataCopyTask.start(BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_execution"));
		assertEquals("S", state(fx.waitForExecution(id)));
		// Changed so that a target of 1:a:11 proves the redo read the current source.
		TestHost.update("UPDATE " + fx.src + " SET fqty = 11");

		// While this second execution of the trigger is pending, the redo is refused. It is
		// deleted so that the next redo is allowed.
		long pending = create();
		Map<String, Object> r = DataCopyOpenApi.redoExecution(id);
		assertEquals(r.toString(), Boolean.FALSE, r.get("success"));
		TestHost.update("DELETE FROM t_isc_data_copy_execution WHERE fid = ?", pending);

		r = DataCopyOpenApi.redoExecution(id);
		assertEquals(r.toString(), Boolean.TRUE, r.get("success"));
		DataRow exe = fx.waitForExecution(id);
		assertEquals("S", state(exe));
		// Same id, run twice: the first run plus the redo.
		assertEquals(2, ((Number) exe.get("fexecute_count")).intValue());
		assertEquals(Arrays.asList("1:a:11"), fx.target());
	}

	/** A cancel sent for a queued execution stops it when it starts: state X, nothing written. */
	@Test
	public void cancelStopsTheExecution() throws Exception {
		long id = create();
		// The cancel is sent before start. Start is still called, because the cancel takes effect
		// when the run begins.
		Map<String, Object> r = DataCopyOpenApi.cancelExecution(id);
		assertEquals(r.toString(), Boolean.TRUE, r.get("success"));
		DataCopyTask.start(BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_execution"));
		assertEquals("X", state(fx.waitForExecution(id)));
		assertEquals(Collections.emptyList(), fx.target());
	}

	/** An execution left running (R) without a job, untouched for a while, is set back and run again by the monitor. */
	@Test
	public void monitorRestartsOrphanedExecution() throws Exception {
		long id = create();
		// State R with a modify time 60 s back, and no job behind it, makes the execution look
		// orphaned to the monitor.
		TestHost.update("UPDATE t_isc_data_copy_execution SET fstate = 'R', fmodifytime = ? WHERE fid = ?",
				new Timestamp(System.currentTimeMillis() - 60000), id);
		// the monitor works on the cluster's master only; this test server is the master, as on a single-server install
		JobEngine.setMaster(TaskManager.getInstanceId());
		new DataCopyTaskMonitor(RequestContext.get().getAccountId()).run();
		assertEquals("S", state(fx.waitForExecution(id)));
		assertEquals(Arrays.asList("1:a:10"), fx.target());
	}
}
