/*
 * Fails a flow on purpose, then recovers the failed process either by retrying the node or by
 * jumping past it, and checks the outputs that prove which path ran. Each test releases a diagram
 * with an integer variable n that is both input and output, starts it with n = 0 through
 * SfFixture.run and waits for Failed before recovering.
 */
package kd.isc.iscb.platform.core.sf;

import static kd.isc.iscb.platform.core.sf.SfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.isc.iscb.platform.core.TestHost;

/** A failed process retried by hand (ServiceFlowHelper.retry) or moved on to another node (ServiceFlowEngine.jump). */
public class ServiceFlowRetryJumpTest {
	private static final String P = "ServiceFlowRetryJumpTest";
	private static long intType;

	@BeforeClass
	public static void setUp() {
		TestHost.startEngine();
		intType = simpleType("integer");
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		SfFixture.cleanUp();
	}

	@Test
	public void retriedProcessRerunsTheFailedNode() throws Exception {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		// Traced from n = 0: the first run makes n 1 and throws; the retry makes n 2 and passes,
		// so the increment of the failed try is kept.
		node(d, "flaky", "Script", "script", "n = n + 1; if (n < 2) { throw 'first try'; }");
		link(d, "start", "flaky", null);
		long released = release(P + "retry", "MANUAL", d, new long[0], new Object[] { "n", intType, true, true });

		long proc = run(released, "Failed", 0);
		assertTrue(ServiceFlowHelper.retry(proc));
		assertEquals("Complete", waitFor(proc, "Complete"));
		assertEquals(Collections.singletonMap("n", 2), output(proc));
	}

	@Test
	public void jumpLeavesTheFailedNodeForTheTarget() throws Exception {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		node(d, "bad", "Script", "script", "throw 'always';");
		node(d, "alt", "Script", "script", "n = 7;");
		node(d, "end", "End");
		chain(d, "start", "bad", "end");
		link(d, "alt", "end", null);
		long released = release(P + "jump", "MANUAL", d, new long[0], new Object[] { "n", intType, true, true });

		long proc = run(released, "Failed", 0);
		// Maps the failed node id to the node ids to continue at; alt has no incoming link from
		// start, so only this jump reaches it.
		List<Map<String, List<String>>> jump = Collections.singletonList(Collections.singletonMap("bad", Arrays.asList("alt")));
		assertTrue(ServiceFlowEngine.jump(proc, jump));
		assertEquals("Complete", waitFor(proc, "Complete"));
		assertEquals(Collections.singletonMap("n", 7), output(proc));
	}
}
