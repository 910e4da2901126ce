/*
 * Checks the log-cleaning schedule task with keep_days 30, against rows dated 100 days ago and
 * now. The test writes one old and one fresh exec-log row. It also writes one old and one fresh
 * execution, each with a params entry, all tagged through TAG. It runs the task by class name
 * through ScheduleManager. It then expects only the fresh log row and one execution to remain,
 * with no params or _l rows left for the old execution.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;

/** The host's log-cleaning schedule task: rows older than keep_days go (with their child rows), newer ones stay. */
public class DataCopyLogCleanTaskTest {
	/**
	 * TAG is put in the server_id of log rows and at the start of execution numbers, so cleanUp
	 * and the queries find only this test's rows.
	 */
	private static final String TAG = "DataCopyLogCleanTaskTest";

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_isc_data_copy_exec_log WHERE fserver_id = ?", TAG);
		// Child rows go first, because their subqueries find the ids through execution rows that
		// the last delete removes.
		TestHost.update("DELETE FROM t_isc_dc_execution_params WHERE fid IN (SELECT fid FROM t_isc_data_copy_execution WHERE fnumber LIKE ?)", TAG + "%");
		TestHost.update("DELETE FROM t_isc_data_copy_execution_l WHERE fid IN (SELECT fid FROM t_isc_data_copy_execution WHERE fnumber LIKE ?)", TAG + "%");
		TestHost.update("DELETE FROM t_isc_data_copy_execution WHERE fnumber LIKE ?", TAG + "%");
	}

	/**
	 * Sets the given values directly; an execution also gets one params entry, so the test can see
	 * the task remove that child row as well.
	 */
	private static Object save(String entity, Map<String, Object> values) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		for (Map.Entry<String, Object> e : values.entrySet()) {
			o.set(e.getKey(), e.getValue());
		}
		if (entity.equals("isc_data_copy_execution")) {
			o.getDynamicObjectCollection("params_entryentity").addNew().set("params_name", "p");
		}
		SaveServiceHelper.save(new DynamicObject[] { o }); // a plain write keeps the old modifytime (the save operation stamps it)
		return o.getPkValue();
	}

	@Test
	public void removesOnlyLogsOlderThanKeepDays() throws Exception {
		TestHost.boot();
		// 100L * 86400000 ms is 100 days; the long literal matters, since 8,640,000,000 overflows
		// an int.
		Timestamp old = new Timestamp(System.currentTimeMillis() - 100L * 86400000), now = new Timestamp(System.currentTimeMillis());
		save("isc_data_copy_exec_log", DcFixture.map("server_id", TAG, "created_time", old, "state", "F"));
		Object fresh = save("isc_data_copy_exec_log", DcFixture.map("server_id", TAG, "created_time", now, "state", "F"));
		Object oldExe = save("isc_data_copy_execution", DcFixture.map("number", TAG + "-old", "name", TAG, "state", "S", "modifytime", old));
		save("isc_data_copy_execution", DcFixture.map("number", TAG + "-new", "name", TAG, "state", "S", "modifytime", now));

		// A 30-day cutoff falls between the 100-day-old rows and the ones stamped now, so only the
		// old ones should go.
		ScheduleManager.runTask(DataCopyLogCleanTask.class.getName(), RequestContext.get(), DcFixture.map("keep_days", "30"));

		// Compared as strings, so the primary-key object and the queried column value need not
		// share a numeric type.
		assertEquals(String.valueOf(fresh), String.valueOf(TestHost.query("SELECT fid FROM t_isc_data_copy_exec_log WHERE fserver_id = ?", TAG)
				.get(0).get("fid")));
		assertEquals(1, TestHost.query("SELECT fid FROM t_isc_data_copy_exec_log WHERE fserver_id = ?", TAG).size());
		// Only the execution numbered TAG-new is left.
		assertEquals(1, TestHost.query("SELECT fid FROM t_isc_data_copy_execution WHERE fnumber LIKE ?", TAG + "%").size());
		// Params rows share the fid of their execution, so none may remain for the old one.
		assertEquals(0, TestHost.query("SELECT fid FROM t_isc_dc_execution_params WHERE fid = ?", oldExe).size());
		assertEquals(0, TestHost.query("SELECT fid FROM t_isc_data_copy_execution_l WHERE fid = ?", oldExe).size());
	}
}
