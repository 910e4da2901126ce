/*
 * Checks that one batch call starts the runs of two triggers under a single parent execution and
 * calls back only once. The test builds two fixtures, with one and two source rows. It starts the
 * batch with a callback to CallbackService.done, then waits on the shared ServiceFactory.CALLS
 * queue for that callback and compares both targets. cleanUp deletes the parent execution by the
 * number the batch returned, which is stored right after the call and before any assertion can
 * fail.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.params.servicehelper.ServiceFactory;

/** doCopyBatchCallBackOnce: the runs of several triggers under one parent execution, one callback when the last ends. */
public class DataCopyBatchTest {
	/**
	 * Both fixtures are fields so cleanUp can close whichever ones were built, even when the test
	 * fails partway; a null one was never created.
	 */
	private DcFixture a, b;
	private Object parent;

	@After
	public void cleanUp() throws Exception {
		for (DcFixture f : new DcFixture[] { a, b }) {
			if (f != null) {
				f.close();
			}
		}
		// When the batch call threw before returning, parent is still null and the delete matches
		// no row.
		TestHost.update("DELETE FROM t_isc_data_copy_execution WHERE fnumber = ?", parent);
	}

	@Test
	public void batchRunsCallBackOnceForAll() throws Exception {
		TestHost.startEngine();
		a = new DcFixture("DcBatchA", "self");
		a.scheme("fqty", "ResumeOnError");
		a.insertSource(new Object[] { 1L, "a", 1 });
		b = new DcFixture("DcBatchB", "self");
		b.scheme("fqty", "ResumeOnError");
		b.insertSource(new Object[] { 2L, "b", 2 }, new Object[] { 3L, "c", 3 });
		// Emptied first so the poll below sees only this batch's callback, not one left over from
		// an earlier test.
		ServiceFactory.CALLS.clear();
		Map<String, Object> r = DataCopyOpenApi.doCopyBatchCallBackOnce(
				Arrays.asList(DcFixture.map("trigger_number", a.p + "_tr", "params", Collections.emptyMap()), DcFixture.map("trigger_number", b.p + "_tr", "params", Collections.emptyMap())),
				DcFixture.map("cloud_id", "isc", "app_id", "iscb.platform.core.params", "service_name", "CallbackService", "method_name", "done"));
		parent = r.get("parent_execution_number");
		assertEquals(r.toString(), Boolean.TRUE, r.get("success"));
		// Waits up to 30 seconds; on a timeout, call is null and the next line fails with a
		// NullPointerException rather than an assertion message.
		Map<String, Object> call = ServiceFactory.CALLS.poll(30, TimeUnit.SECONDS);
		assertEquals(Boolean.TRUE, call.get("success"));
		assertEquals(parent, ((DynamicObject) ((DynamicObject) call.get("data")).get("parent_execution")).getString("number"));
		assertEquals(Arrays.asList("1:a:1"), a.target());
		assertEquals(Arrays.asList("2:b:2", "3:c:3"), b.target());
		// A second callback within one second would mean the batch called back once per trigger
		// instead of once for all.
		assertNull(ServiceFactory.CALLS.poll(1, TimeUnit.SECONDS));
		// Each trigger in the list gives one child execution that points at the parent, so two are
		// expected.
		assertEquals(Collections.singletonList(2L), Collections.singletonList((long) TestHost.query(
				"SELECT count(*) n FROM t_isc_data_copy_execution c JOIN t_isc_data_copy_execution p ON c.fparent_execution = p.fid WHERE p.fnumber = ?",
				parent).get(0).get("n")));
	}
}
