/*
 * Runs a one-row data copy through the open API, with a callback that names CallbackService.done
 * in this test app. It then waits on the queue that service fills and checks that the execution it
 * receives is the one the copy reported. fx holds the fixture so cleanUp can close it even when
 * the test fails.
 */
package kd.isc.iscb.platform.core.params;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.params.servicehelper.ServiceFactory;

/** The callback given to a data-copy run is kept in its execution and called with the result when the run ends. */
public class CallbackTest {
	private DcFixture fx;

	@After
	public void cleanUp() throws Exception {
		if (fx != null) {
			fx.close();
		}
	}

	@Test
	public void callbackIsCalledWithTheResult() throws Exception {
		TestHost.startEngine();
		fx = new DcFixture("DcCallback", "self");
		fx.scheme("fqty", "ResumeOnError");
		fx.insertSource(new Object[] { 1L, "a", 10 });
		// CALLS is a static queue shared across runs. It is emptied first so that a callback left
		// by an earlier run is not taken as this one's.
		ServiceFactory.CALLS.clear();
		Map<String, Object> r = DataCopyOpenApi.doCopy(fx.p + "_tr", null, DcFixture.map("cloud_id", "isc", "app_id", "iscb.platform.core.params",
				"service_name", "CallbackService", "method_name", "done", "param3", "CallbackTest"));
		assertEquals(r.toString(), Boolean.TRUE, r.get("success"));
		// Blocks for up to 30 s, since the callback arrives only after the copy run ends, not
		// within doCopy's return.
		Map<String, Object> call = ServiceFactory.CALLS.poll(30, TimeUnit.SECONDS);
		assertEquals(Boolean.TRUE, call.get("success"));
		DynamicObject exe = (DynamicObject) call.get("data");
		assertEquals(r.get("execution_number"), exe.getString("number"));
		assertEquals("S", exe.getString("state"));
		// The callback stored with the execution must still carry the param3 value given to
		// doCopy.
		assertEquals("CallbackTest", kd.isc.iscb.platform.core.dc.DataCopyTask.getCallback(exe).getParam3());
	}
}
