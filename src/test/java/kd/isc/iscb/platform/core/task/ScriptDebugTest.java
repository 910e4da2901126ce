package kd.isc.iscb.platform.core.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.platform.core.debug.ScriptDebugSignal;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.plugin.ext.ScriptApplication;

/** Script debugging: with a debugger on, a flow script's echo reaches the debug log, and its debugger statement suspends it for expressions until resumed. */
public class ScriptDebugTest {
	@After
	public void off() {
		ScriptDebugCache.disableDebug();
	}

	private static Map<String, Object> await(Collection<Map<String, Object>>[] box, Runnable poll) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			poll.run();
			if (box[0] != null && !box[0].isEmpty()) {
				return box[0].iterator().next();
			}
		}
		return null;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void echoIsLoggedAndBreakpointEvaluatesAndResumes() throws Exception {
		TestHost.boot();
		Functions.init();
		ScriptDebugCache.enableDebug();
		FlowBuilder fb = new FlowBuilder("ScriptDebugTest", "ScriptDebugTest");
		fb.variable("x", DataTypes.INTEGER, false, false, null);
		fb.variable("y", DataTypes.INTEGER, false, true, null);
		fb.node("s", "s").biz(new ScriptApplication("x = 1 + 2;\necho(x);\ndebugger;\ny = x * 2;", Collections.<String, Object>emptyMap()));
		final FlowRuntime rt = fb.build().newInstance("1");
		final RequestContext ctx = RequestContext.get();
		Thread flow = new Thread(() -> {
			RequestContextCreator.restoreForMQ(ctx);
			rt.prepare(new Object[0]);
			rt.resume();
		});
		flow.start();

		final Collection<Map<String, Object>>[] box = new Collection[1];
		Map<String, Object> log = await(box, () -> box[0] = ScriptDebugCache.getDebugLogs(0));
		assertNotNull("no debug log", log);
		assertEquals("3", log.get("data"));
		assertEquals(2, D.i(log.get("line")));

		box[0] = null;
		Map<String, Object> bp = await(box, () -> box[0] = ScriptDebugCache.getBreakpoints(0));
		assertNotNull("no breakpoint", bp);
		assertEquals(3, D.i(bp.get("line")));
		String id = (String) bp.get("id");
		String result = null;
		for (long end = System.currentTimeMillis() + 10000; result == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			// sent again until answered: the breakpoint is shown before its suspended script takes expressions
			ScriptDebugSignal.setExpr(id, "x + 10");
			result = ScriptDebugCache.getExprResult(id, "x + 10");
		}
		assertEquals("13", result);
		ScriptDebugSignal.resume(id);
		flow.join(10000);
		assertEquals(6, D.i(rt.get("y")));
	}
}
