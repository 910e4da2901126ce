package kd.isc.iscb.platform.core.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.debug.PredefinedBreakpointManager;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.platform.core.debug.ScriptDebugSignal;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.plugin.ext.ScriptApplication;
import kd.isc.iscb.util.script.parser.Program;

/** Predefined breakpoints: registered by resource id, they attach to a script when it is compiled; ids of other accounts are refused. */
public class PredefinedBreakpointTest {
	@Test
	public void breakpointsAttachOnCompile() throws Exception {
		TestHost.boot();
		try {
			// This id ends with @other, an account other than the current one.
			PredefinedBreakpointManager.registerBreakpoints(Collections.singletonMap("prog@other", Arrays.asList(1)));
			fail("id of another account accepted");
		} catch (IllegalArgumentException expected) {
		}
		// The random comment makes the text, and so its resource id, new on every run.
		String text = "x = 1;\ny = x + 1; // " + UUID.randomUUID();
		String id = Program.parse(text, null).getResourceId();
		PredefinedBreakpointManager.mqRegisterBreakpoints(Collections.<String, List<Integer>>singletonMap(id, Arrays.asList(2)));
		try {
			assertEquals("[2]", Program.parse(text, null).collectBreakpoints().toString());
		} finally {
			// Cleared in finally so that a failed check does not leave the breakpoint registered.
			PredefinedBreakpointManager.mqClearBreakpoints(id);
		}
		assertEquals("[]", Program.parse(text, null).collectBreakpoints().toString());
	}

	/** In a JVM of its own, booted as the launcher boots: a flow script's resource id ends with @account, and a breakpoint registered for it stops its next run. */
	@Test
	public void bootedProgramStopsAtRegisteredLine() throws Exception {
		// The child gets the test database; its main does the actual checks.
		TestHost.java("-Discb.test.db=" + TestHost.DB, PredefinedBreakpointTest.class.getName());
	}

	public static void main(String[] args) {
		try {
			TestHost.boot();
			Functions.init();
			ScriptDebugCache.enableDebug();
			Thread first = ScriptDebugTest.start(flow());
			Map<String, Object> log = ScriptDebugTest.await(ScriptDebugCache::getDebugLogs);
			assertNotNull("no debug log", log);
			// Waits up to 10 s for the first run to end, so the breakpoint is registered after
			// that run is done.
			first.join(10000);
			String program = (String) log.get("program");
			// The program id ends with @ and the current account, the form that
			// registerBreakpoints accepts.
			assertTrue(program, program.endsWith("@" + RequestContext.get().getAccountId()));
			PredefinedBreakpointManager.registerBreakpoints(Collections.singletonMap(program, Arrays.asList(2)));
			// A new flow, so its script is compiled again and picks up the breakpoint.
			FlowRuntime rt = flow();
			Thread second = ScriptDebugTest.start(rt);
			Map<String, Object> bp = ScriptDebugTest.await(ScriptDebugCache::getBreakpoints);
			assertNotNull("no breakpoint", bp);
			assertEquals(program, bp.get("program"));
			assertEquals(2, D.i(bp.get("line")));
			ScriptDebugSignal.resume((String) bp.get("id"));
			second.join(10000);
			// With p = 1, the resumed script sets q to 1 + 3 = 4.
			assertEquals(4, D.i(rt.get("q")));
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/** The flow, built anew (so its script is compiled again). */
	private static FlowRuntime flow() {
		FlowBuilder fb = new FlowBuilder("PredefinedBreakpointTest", "PredefinedBreakpointTest");
		fb.variable("p", DataTypes.INTEGER, false, false, null);
		fb.variable("q", DataTypes.INTEGER, false, true, null);
		fb.node("s", "s").biz(new ScriptApplication("p = 1;\nq = p + 3;\necho(q);", Collections.<String, Object>emptyMap()));
		return fb.build().newInstance("1");
	}
}
