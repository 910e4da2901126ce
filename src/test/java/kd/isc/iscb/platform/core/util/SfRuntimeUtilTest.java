/*
 * Releases a manual flow whose script node throws, so its process ends Failed, then changes
 * variable x by hand through SfRuntimeUtil.updateVar. The process row's modified time is read once
 * and passed to both calls. The first call writes x = 3 into the stored context. The second call,
 * given the same time that is now out of date, must be refused with an IscBizException whose
 * message contains the expected fragment.
 */
package kd.isc.iscb.platform.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.SfFixture;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.except.IscBizException;

/** Changing a variable of a failed process by hand: saved with a control log when the process is unchanged since it was read, refused after. */
public class SfRuntimeUtilTest {
	@AfterClass
	public static void cleanUp() throws Exception {
		SfFixture.cleanUp();
	}

	@Test
	public void variableOfFailedProcessIsUpdatedOnce() throws Exception {
		TestHost.startEngine();
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		SfFixture.node(d, "start", "ManualStarter");
		SfFixture.node(d, "bad", "Script", "script", "throw 'no';");
		SfFixture.node(d, "end", "End");
		SfFixture.link(d, "start", "bad", null);
		SfFixture.link(d, "bad", "end", null);
		long released = SfFixture.release("SfRuntimeUtilTest", "MANUAL", d, new long[0],
				new Object[] { "x", SfFixture.simpleType("integer"), true, false });
		// Starts with x = 7, which the failing script leaves as it is.
		long proc = ServiceFlowEngine.createAndStart(released, new Object[] { 7 });
		assertEquals("Failed", SfFixture.waitFor(proc, "Failed"));
		// This modified time is the version both updates are checked against; the first update
		// changes the row, so the same value is stale for the second.
		Timestamp read = (Timestamp) TestHost.query("SELECT fmodified_time FROM t_isc_sf_proc_inst WHERE fid = ?", proc).get(0).get("fmodified_time");

		SfRuntimeUtil.updateVar(proc, "x", 3, RequestContext.get(), read);
		DataRow row = TestHost.query("SELECT fcontext_tag FROM t_isc_sf_proc_inst WHERE fid = ?", proc).get(0);
		// Spaces are removed before matching, so the layout of the stored JSON does not affect the
		// check.
		assertTrue(String.valueOf(row.get("fcontext_tag")), String.valueOf(row.get("fcontext_tag")).replace(" ", "").contains("\"x\":3"));
		try {
			SfRuntimeUtil.updateVar(proc, "x", 4, RequestContext.get(), read);
			fail("a stale process was changed");
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("已经发生变化"));
		}
	}
}
