/*
 * Builds small flows with FlowBuilder and runs them through FlowRuntime to check conditional
 * transitions, a waiting node whose runtime state is saved to JSON, restored and signalled, error
 * transitions and suspension, a multi-instance loop block, and compensation on terminate. The
 * helpers show the usual order: declare variables, then nodes and transitions, build, newInstance,
 * prepare with the input values, resume. The third and fourth variable arguments mark input and
 * output, as the tests show: "a" takes the value passed to run, and the output variables come back
 * from getOutput.
 */
package kd.isc.iscb.util.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.Transition.Type;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.flow.core.plugin.ext.ScriptApplication;
import kd.isc.iscb.util.flow.core.plugin.ext.ScriptCondition;

public class FlowEngineTest {

	private static void script(FlowBuilder fb, String id, String text) {
		// The node gets its id for both arguments and runs the script text with an empty map.
		fb.node(id, id).biz(new ScriptApplication(text, new HashMap<String, Object>()));
	}

	private static FlowRuntime run(Flow flow, Object... inputs) {
		// Every run uses instance id "1"; resume runs until the flow closes or waits at a node.
		FlowRuntime rt = flow.newInstance("1");
		rt.prepare(inputs);
		rt.resume();
		return rt;
	}

	@Test
	public void scriptNodesFollowTheConditionThatHolds() {
		FlowBuilder fb = new FlowBuilder("10", "cond");
		fb.variable("a", DataTypes.INTEGER, true, false, null);
		fb.variable("b", DataTypes.INTEGER, false, false, null);
		fb.variable("r", DataTypes.STRING, false, true, null);
		script(fb, "n1", "b = a * 2;");
		script(fb, "big", "r = \"big\";");
		script(fb, "small", "r = \"small\";");
		// The two conditions split the integers with no gap or overlap (b > 10 versus b < 11), so
		// exactly one transition holds; for example a = 7 gives b = 14 and leads to "big", and a =
		// 3 gives b = 6 and leads to "small".
		fb.transition("t1", "n1", "big", Type.NORMAL).setCondition(new ScriptCondition("b > 10", new HashMap<String, Object>()));
		fb.transition("t2", "n1", "small", Type.NORMAL).setCondition(new ScriptCondition("b < 11", new HashMap<String, Object>()));
		Flow flow = fb.build();
		FlowRuntime rt = run(flow, 7);
		assertTrue(rt.isClosed());
		assertEquals(14, D.i(rt.get("b")));
		assertEquals(Arrays.<Object>asList("big"), rt.getOutput());
		assertEquals(Arrays.<Object>asList("small"), run(flow, 3).getOutput());
	}

	@Test
	public void waitingNodeIsSavedRestoredAndSignalled() {
		FlowBuilder fb = new FlowBuilder("11", "async");
		fb.variable("x", DataTypes.INTEGER, false, true, null);
		// invoke only records the execution id and returns, so the flow waits at this node; inject
		// later writes the signalled params into x and returns true.
		fb.node("w", "wait").biz(new Application() {
			public void compile(VariableScope scope) {
			}

			public void invoke(Execution e) {
				e.getRuntime().setProperty("waiting", e.getId());
			}
		}, new Callback() {
			public void compile(VariableScope scope) {
			}

			public boolean inject(Execution e, Object params) {
				e.set("x", params);
				return true;
			}
		});
		script(fb, "inc", "x = x + 1;");
		fb.transition("t", "w", "inc", Type.NORMAL);
		Flow flow = fb.build();
		assertTrue(flow.hasAsyncNodes());
		FlowRuntime rt = run(flow);
		// Not closed and not suspended means the runtime is waiting at w.
		assertFalse(rt.isClosed());
		assertFalse(rt.isSuspended());
		String text = JSON.toJSONString(rt.toJson());

		@SuppressWarnings("unchecked")
		FlowRuntime restored = flow.fromJson((Map<String, Object>) JSON.parse(text));
		String id = (String) restored.getProperty("waiting");
		assertEquals("w", restored.getExecution(id).getDefine().getId());
		// prepare hands 41 to inject, which sets x; signal then continues to inc, giving x = 42 as
		// the output.
		assertTrue(restored.prepare(id, 41));
		restored.signal(id);
		assertTrue(restored.isClosed());
		assertEquals(42, D.i(restored.getOutput().get(0)));
	}

	@Test
	public void failingNodeTakesItsErrorTransitionOrSuspends() {
		FlowBuilder fb = new FlowBuilder("12", "error");
		fb.variable("r", DataTypes.STRING, false, true, null);
		script(fb, "f", "throw \"boom\";");
		script(fb, "ok", "r = \"normal\";");
		script(fb, "err", "r = \"handled\";");
		fb.transition("t1", "f", "ok", Type.NORMAL);
		// The thrown string makes the runtime take the ERROR transition t2 instead of t1.
		fb.transition("t2", "f", "err", Type.ERROR);
		FlowRuntime rt = run(fb.build());
		assertTrue(rt.isClosed());
		assertEquals("handled", rt.get("r"));

		FlowBuilder fb2 = new FlowBuilder("13", "suspend");
		script(fb2, "f", "throw \"boom\";");
		// This flow has no error transition, so resume rethrows the error and leaves the runtime
		// suspended with the error kept.
		FlowRuntime rt2 = fb2.build().newInstance("2");
		try {
			rt2.resume();
			fail("the error of the node must be thrown");
		} catch (RuntimeException e) {
			assertTrue(rt2.isSuspended());
			assertTrue(rt2.getError() != null);
		}
	}

	@Test
	public void loopBlockRunsItsChildOncePerElement() {
		FlowBuilder fb = new FlowBuilder("14", "loop");
		fb.variable("items", DataTypes.listType(DataTypes.INTEGER), true, true, null);
		fb.variable("count", DataTypes.INTEGER, false, true, new String[] { "0" });
		NodeBuilder loop = fb.node("loop", "loop");
		// The child runs once per element of items; inside the child, items names the current
		// element, and the results are gathered back in order, so [1, 2, 3] becomes [10, 20, 30].
		loop.childrenMultiInstance("items", new String[0], new String[] { "items" });
		loop.node("c", "child").biz(new ScriptApplication("items = items * 10; count = count + 1;", new HashMap<String, Object>()));
		FlowRuntime rt = run(fb.build(), Arrays.asList(1, 2, 3));
		assertTrue(rt.isClosed());
		assertEquals(Arrays.<Object>asList(10, 20, 30), rt.get("items"));
		// count is shared by the instances and ends at 3, one per element.
		assertEquals(3, D.i(rt.get("count")));
	}

	@Test
	public void terminatingAfterACompensatedNodeDoesNotCompleteTheFlow() {
		FlowBuilder fb = new FlowBuilder("15", "compensate");
		fb.variable("r", DataTypes.STRING, false, true, null);
		// A one-element array lets the anonymous listener change the count.
		final int[] completed = new int[1];
		fb.listener(Event.ON_COMPLETED, new Listener() {
			public void execute(Execution e) {
				completed[0]++;
			}
		});
		script(fb, "a", "r = \"done\";");
		script(fb, "undo", "r = \"undone\";");
		// With an empty invoke, this node holds the flow after a has completed.
		fb.node("w", "wait").biz(new Application() {
			public void compile(VariableScope scope) {
			}

			public void invoke(Execution e) {
			}
		}, new Callback() {
			public void compile(VariableScope scope) {
			}

			public boolean inject(Execution e, Object params) {
				return true;
			}
		});
		fb.transition("t1", "a", "w", Type.NORMAL);
		// The COMPENSATION transition leads to undo only when the flow is terminated after a has
		// run.
		fb.transition("t2", "a", "undo", Type.COMPENSATION);
		FlowRuntime rt = run(fb.build());
		assertEquals("done", rt.get("r"));
		rt.terminate();
		assertEquals("undone", rt.get("r"));
		assertTrue(rt.isTerminated());
		// Terminating ran the compensation but fired no ON_COMPLETED event.
		assertEquals(0, completed[0]);
	}
}
