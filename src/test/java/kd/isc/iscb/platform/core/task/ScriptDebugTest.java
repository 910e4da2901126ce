package kd.isc.iscb.platform.core.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.LongFunction;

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
		// Debugging is switched off after every test, even a failed one, so later flows neither
		// log to nor stop at the debugger.
		ScriptDebugCache.disableDebug();
	}

	/** Polls (every 50 ms, at most 10 s) until the cache shows an entry, and gives the first; null if none is shown. */
	static Map<String, Object> await(LongFunction<Collection<Map<String, Object>>> poll) throws InterruptedException {
		// At most about 200 polls (10000 ms / 50 ms) before giving up.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			Collection<Map<String, Object>> c = poll.apply(0);
			if (c != null && !c.isEmpty()) {
				return c.iterator().next();
			}
		}
		return null;
	}

	/** Runs the flow in a thread of its own, in this thread's request context. */
	static Thread start(FlowRuntime rt) {
		// The context is captured in the calling thread because the new thread starts without it;
		// it is restored there before the flow runs.
		RequestContext ctx = RequestContext.get();
		Thread t = new Thread(() -> {
			RequestContextCreator.restoreForMQ(ctx);
			rt.prepare(new Object[0]);
			rt.resume();
		});
		t.start();
		return t;
	}

	@Test
	public void echoIsLoggedAndBreakpointEvaluatesAndResumes() throws Exception {
		TestHost.boot();
		Functions.init();
		ScriptDebugCache.enableDebug();
		FlowBuilder fb = new FlowBuilder("ScriptDebugTest", "ScriptDebugTest");
		fb.variable("x", DataTypes.INTEGER, false, false, null);
		fb.variable("y", DataTypes.INTEGER, false, true, null);
		fb.node("s", "s").biz(new ScriptApplication("x = 1 + 2;\necho(x);\ndebugger;\ny = x * 2;", Collections.<String, Object>emptyMap()));
		FlowRuntime rt = fb.build().newInstance("1");
		// The flow needs its own thread because the debugger statement suspends it, and this
		// thread must stay free to read logs and resume it.
		Thread flow = start(rt);

		Map<String, Object> log = await(ScriptDebugCache::getDebugLogs);
		assertNotNull("no debug log", log);
		assertEquals("3", log.get("data"));
		assertEquals(2, D.i(log.get("line")));

		Map<String, Object> bp = await(ScriptDebugCache::getBreakpoints);
		assertNotNull("no breakpoint", bp);
		assertEquals(3, D.i(bp.get("line")));
		String id = (String) bp.get("id");
		String result = null;
		for (long end = System.currentTimeMillis() + 10000; result == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			// sent again until answered: the breakpoint is shown before its suspended script takes expressions
			ScriptDebugSignal.setExpr(id, "x + 10");
			result = ScriptDebugCache.getExprResult(id, "x + 10");
		}
		// 13 is x (3) + 10, evaluated while the script is suspended.
		assertEquals("13", result);
		ScriptDebugSignal.resume(id);
		// The join waits at most 10 s; y is 6 only if the flow has actually finished.
		flow.join(10000);
		assertEquals(6, D.i(rt.get("y")));
	}
}
