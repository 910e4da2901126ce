/*
 * Runs executeX with pushed rows and explicit data-source numbers, then reads back the execution
 * row to see which target it used. The fixture supplies the trigger and a first data source. The
 * test adds a second link and data source, so the copy has to go through the one the call names. A
 * second call names a data source that was never saved, and it expects a failed execution with
 * nothing written.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.db.DataRow;

/** executeX: pushed rows run in the background against the source/target data sources named by the call. */
public class DataCopyExecuteXTest {
	private DcFixture fx;

	@After
	public void cleanUp() throws Exception {
		if (fx != null) {
			fx.close();
		}
	}

	@Test
	public void executeXWritesThroughTheGivenTargetDataSource() throws Exception {
		TestHost.startEngine();
		fx = new DcFixture("DcExecX", "self");
		fx.scheme("fqty", "ResumeOnError");
		// A second link of type self on the current account, like the fixture's own, so the target
		// table is also reachable through the second data source.
		long link2 = fx.save("isc_database_link", DcFixture.map("number", fx.p + "_link2", "name", "x2", "database_type", "self", "state", "S",
				"current_account", kd.bos.context.RequestContext.get().getAccountId()));
		fx.save("isc_data_source", DcFixture.map("number", fx.p + "_ds2", "name", "x2", "dblink", link2));
		Map<String, Object> r = DataCopyOpenApi.executeX(fx.p + "_tr", null,
				Arrays.asList(DcFixture.map("fid", 1L, "fname", "a", "fqty", 2)), fx.p + "_ds", fx.p + "_ds2");
		assertEquals(r.toString(), Boolean.TRUE, r.get("success"));
		DataRow exe = exe(r);
		assertEquals(String.valueOf(exe), "S", String.valueOf(exe.get("fstate")).trim());
		// The execution records the data source it actually wrote through, which here is the one
		// passed in the call, not the fixture's.
		assertEquals(fx.p + "_ds2", exe.get("freal_data_target"));
		assertEquals(Arrays.asList("1:a:2"), fx.target());

		// an unknown target data source is really looked up: the run fails and writes nothing
		TestHost.update("DELETE FROM " + fx.tar);
		// No source data source is given, and the target number has no saved record.
		r = DataCopyOpenApi.executeX(fx.p + "_tr", null, Arrays.asList(DcFixture.map("fid", 2L, "fname", "b", "fqty", 3)), null,
				fx.p + "_nods");
		assertEquals("F", String.valueOf(exe(r).get("fstate")).trim());
		assertEquals(Collections.emptyList(), fx.target());
	}

	/**
	 * Finds the execution id from the number in the reply, then waits through the fixture until
	 * that execution ends and returns its row.
	 */
	private DataRow exe(Map<String, Object> r) throws Exception {
		Object id = TestHost.query("SELECT fid FROM t_isc_data_copy_execution WHERE fnumber = ?", r.get("execution_number")).get(0).get("fid");
		return fx.waitForExecution(id);
	}
}
