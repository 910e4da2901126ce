/*
 * Runs syncExecute on a PostgreSQL-typed fixture, once with the connector licence pushed and once
 * without it. With the licence, a filter compares fqty with the trigger parameter minqty, and the
 * test checks both the reply and the stored execution row. Without the licence, the call reports
 * failure and the target stays empty. The execution is in state F and has at least one log row.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.util.db.DataRow;

/** Synchronous runs on the licensed PostgreSQL JDBC connector (iscb_test itself as source and target). */
public class DataCopyJdbcTest {
	private DcFixture fx;

	@After
	public void cleanUp() throws Exception {
		if (fx != null) {
			fx.close();
		}
	}

	/** syncExecute with a trigger parameter used by the scheme's filter: only matching rows are copied. */
	@Test
	public void syncExecuteAppliesFilterParameter() throws Exception {
		fx = new DcFixture("DcJdbcSync", "PostgreSQL");
		fx.scheme("fqty", "ResumeOnError");
		// Filter fqty > minqty: with minqty 10, the source rows 5, 15 and 25 leave 15 and 25,
		// which are the two rows expected below.
		fx.addFilter("fqty", ">", "minqty");
		fx.insertSource(new Object[] { 1L, "a", 5 }, new Object[] { 2L, "b", 15 }, new Object[] { 3L, "c", 25 });
		Map<String, Object> r;
		// The licence is pushed only around the call and popped in finally, so it does not stay in
		// effect for later code even if the call throws.
		ConnectionManager.pushResLicense(true);
		try {
			r = DataCopyOpenApi.syncExecute(fx.p + "_tr", DcFixture.map("minqty", 10));
		} finally {
			ConnectionManager.popResLicense();
		}
		assertEquals(r.toString(), Boolean.TRUE, r.get("success"));
		assertEquals("S", r.get("execution_state"));
		// The literal 2 is boxed to an Integer, so the reply must hold total_count as an Integer;
		// a Long 2 would not be equal.
		assertEquals(2, r.get("total_count"));
		assertEquals(Arrays.asList("2:b:15", "3:c:25"), fx.target());
		// The stored execution must agree with the reply in both state and success count.
		DataRow exe = TestHost.query("SELECT fstate, fsuccess_count FROM t_isc_data_copy_execution WHERE fid = ?", r.get("execution_id")).get(0);
		assertEquals("S", String.valueOf(exe.get("fstate")).trim());
		assertEquals(2, ((Number) exe.get("fsuccess_count")).intValue());
	}

	/** Without a licence the PostgreSQL link is refused: the run fails, nothing is written, the error is logged. */
	@Test
	public void unlicensedLinkIsRefused() throws Exception {
		fx = new DcFixture("DcJdbcNoLic", "PostgreSQL");
		fx.scheme("fqty", "ResumeOnError");
		fx.insertSource(new Object[] { 1L, "a", 5 });
		// No licence is pushed here, so the PostgreSQL link is refused.
		Map<String, Object> r = DataCopyOpenApi.syncExecute(fx.p + "_tr", null);
		assertEquals(Boolean.FALSE, r.get("success"));
		assertEquals(Collections.emptyList(), fx.target());
		// The reply of a failed run is not used for the id; the first execution of this trigger is
		// taken instead.
		List<DataRow> exe = TestHost.query("SELECT fid, fstate FROM t_isc_data_copy_execution WHERE fdata_copy_trigger = ?", fx.trigger);
		assertEquals("F", String.valueOf(exe.get(0).get("fstate")).trim());
		List<DataRow> logs = TestHost.query("SELECT fmessage FROM t_isc_data_copy_exec_log WHERE fdata_copy_execution = ?", exe.get(0).get("fid"));
		assertTrue(logs.toString(), !logs.isEmpty());
	}
}
