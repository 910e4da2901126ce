package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.db.DataRow;

/** Running a launch scheme as the program runs it: records made through the host, a run through DataCopyOpenApi. */
public class DataCopyOpenApiTest {
	private DcFixture fx;

	@After
	public void cleanUp() throws Exception {
		if (fx != null) {
			fx.close();
		}
	}

	/** doCopy on the free "self" link: the job engine runs the execution, target rows are inserted/updated, state S. */
	@Test
	public void doCopyCopiesTableToTableThroughJobEngine() throws Exception {
		TestHost.startEngine();
		fx = new DcFixture("DcOpenApiAsync", "self");
		fx.scheme("fqty", "ResumeOnError");
		fx.insertSource(new Object[] { 1L, "a", 10 }, new Object[] { 2L, "b", 20 });
		// A target row with fid 1 already exists, so the run must update it rather than insert a
		// second one; the expected "1:a:10" shows the update.
		TestHost.update("INSERT INTO " + fx.tar + " (fid, fname, fqty) VALUES (1, 'old', 0)");

		Map<String, Object> r = DataCopyOpenApi.doCopy(fx.p + "_tr", null, null);
		assertEquals(r.toString(), Boolean.TRUE, r.get("success"));
		// doCopy answers with the execution number, not its id, so the id is looked up by fnumber
		// before waiting.
		Object id = TestHost.query("SELECT fid FROM t_isc_data_copy_execution WHERE fnumber = ?", r.get("execution_number")).get(0).get("fid");
		DataRow exe = fx.waitForExecution(id);

		assertEquals(Arrays.asList("1:a:10", "2:b:20"), fx.target());
		assertEquals("S", String.valueOf(exe.get("fstate")).trim());
		assertEquals(2, ((Number) exe.get("ftotal_count")).intValue());
		assertEquals(2, ((Number) exe.get("fsuccess_count")).intValue());
		assertEquals(0, ((Number) exe.get("ffailed_count")).intValue());
		// Only a lower bound is checked, since the exact number of runs is not fixed here.
		assertTrue(((Number) exe.get("fexecute_count")).intValue() >= 1);
		Map<String, Object> st = DataCopyOpenApi.getExecutionState(((Number) id).longValue());
		assertEquals("S", st.get("state"));
	}
}
