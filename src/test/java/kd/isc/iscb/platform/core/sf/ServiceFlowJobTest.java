/*
 * Builds service flow definitions as ordered maps of nodes and links with the SfFixture helpers.
 * Each definition is released with its variables and run to an expected final state, after which
 * outputs and stored rows are checked. The engine and the integer and string type ids are set up
 * once per class. Each test uses its own P-prefixed number. Variable arrays give a name and type
 * id, then flags. Here they are true, false for variables a run passes in, false, true for those
 * read back by output, and true, true for those that are both. The shared cleanUp removes the flow
 * fixtures, the API script if one was saved, and the host timer task definition if it was absent
 * before a timer test.
 */
package kd.isc.iscb.platform.core.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static kd.isc.iscb.platform.core.sf.SfFixture.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.misc.Json;

/** A service flow saved, released, started and run by the job engine to its end. */
public class ServiceFlowJobTest {
	private static final String P = "ServiceFlowJobTest";
	/**
	 * Type ids looked up once in setUp and reused by every release.
	 */
	private static long intType, strType;
	/**
	 * Starts true so cleanUp leaves the host timer task definition alone unless a timer test saw
	 * it missing before releasing.
	 */
	private static boolean taskDefined = true;
	/**
	 * Id of the saved API script. 0 means none was saved, and cleanUp skips its tables.
	 */
	private static long api;

	@BeforeClass
	public static void setUp() {
		TestHost.startEngine();
		intType = simpleType("integer");
		strType = simpleType("string");
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		SfFixture.cleanUp();
		if (!taskDefined) {
			TestHost.update("DELETE FROM t_sch_taskdefine_param WHERE fid IN (SELECT fid FROM t_sch_taskdefine WHERE fnumber = 'ISC_SF_TIMER_TASK')");
			TestHost.update("DELETE FROM t_sch_taskdefine WHERE fnumber = 'ISC_SF_TIMER_TASK'");
		}
		if (api != 0) {
			// The main table and its _l, _in and _out tables are all keyed by the script's id.
			for (String t : new String[] { "", "_l", "_in", "_out" }) {
				TestHost.update("DELETE FROM t_iscb_apic_script" + t + " WHERE fid = ?", api);
			}
		}
	}

	/** start → script (y = x * 2) → conditional links (y > 10 / y <= 10) → script → end, with outputs y and label. */
	@Test
	public void releasedFlowRunsAsJobToItsEnd() throws Exception {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		node(d, "calc", "Script", "script", "y = x * 2;");
		node(d, "big", "Script", "script", "label = 'big:' + y;");
		node(d, "small", "Script", "script", "label = 'small';");
		node(d, "end", "End");
		link(d, "start", "calc", null);
		link(d, "calc", "big", "y > 10");
		link(d, "calc", "small", "y <= 10");
		link(d, "big", "end", null);
		link(d, "small", "end", null);
		long released = release(P + "main", "MANUAL", d, new long[0], new Object[] { "x", intType, true, false },
				new Object[] { "y", intType, false, true }, new Object[] { "label", strType, false, true });

		// Worked example: x = 7 gives y = 14, which takes the y > 10 link. label becomes big:14,
		// and the small branch never runs.
		long proc = run(released, "Complete", 7);
		Map<String, Object> out = new HashMap<String, Object>();
		out.put("y", 14);
		out.put("label", "big:14");
		assertEquals(out, output(proc));
	}

	/** Releasing an unknown number gives the helper's own message. */
	@Test
	public void releaseOfUnknownNumberSaysSo() {
		try {
			ServiceFlowHelper.release(P + "none");
			// Reached only if release returns instead of throwing.
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("编码为“" + P + "none”的服务流程不存在。", e.getMessage());
		}
	}

	/** A script node that throws: the process fails with the error logged; completing the node by hand (ignore) resumes it to its end. */
	@Test
	@SuppressWarnings("unchecked")
	public void failedNodeIsLoggedAndIgnoredNodeResumes() throws Exception {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		// With x = 7 the script sets y = 14 and then throws "too big: 7". The process fails with y
		// already assigned.
		node(d, "bad", "Script", "script", "y = x * 2; if (x > 5) { throw 'too big: ' + x; }");
		node(d, "end", "End");
		chain(d, "start", "bad", "end");
		long released = release(P + "fail", "MANUAL", d, new long[0], new Object[] { "x", intType, true, false },
				new Object[] { "y", intType, false, true });

		long proc = run(released, "Failed", 7);
		DataRow row = TestHost.query("SELECT ferror_message, fcontext_tag FROM t_isc_sf_proc_inst WHERE fid = ?", proc).get(0);
		assertTrue(String.valueOf(row.get("ferror_message")), String.valueOf(row.get("ferror_message")).contains("too big: 7"));
		assertFalse(TestHost.query("SELECT fid FROM t_isc_sf_proc_log WHERE fproc_inst = ? AND ftype = 'ERROR'", proc).isEmpty());

		String exec = null;
		// The context tag is JSON with a list of executions. The loop keeps the id of the last
		// execution whose node is bad, which ignore then completes by hand.
		Map<String, Object> ctx = (Map<String, Object>) Json.toObject(String.valueOf(row.get("fcontext_tag")));
		for (Object e : (List<Object>) ctx.get("executions")) {
			exec = "bad".equals(((Map<String, Object>) e).get("node")) ? String.valueOf(((Map<String, Object>) e).get("id")) : exec;
		}
		assertTrue(ServiceFlowEngine.ignore(proc, Collections.singletonList(exec)));
		// Once the ignored node counts as done, the flow continues to end. y keeps the 14 set
		// before the throw.
		assertEquals("Complete", waitFor(proc, "Complete"));
		assertEquals(Collections.singletonMap("y", 14), output(proc));
	}

	/** A SubFlow node waits for the child process; the child's end wakes the parent (signal job) with its outputs. */
	@Test
	public void subFlowNodeWaitsAndIsResumedByChild() throws Exception {
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		node(c, "1", "SubFlowStarter");
		node(c, "inc", "Script", "script", "b = a + 1;");
		link(c, "1", "inc", null);
		release(P + "child", "SUB_FLOW", c, new long[0], new Object[] { "a", intType, true, false }, new Object[] { "b", intType, false, true });
		// lastFlow gives the id of the child flow just saved. It is passed to the parent's release
		// as a resource, so the SubFlow node can find the child by number.
		long child = lastFlow();

		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		Map<String, Object> sub = node(d, "sub", "SubFlow", "sub_flow", P + "child");
		// The child's a is computed as x * 10, and the parent's y takes the child's b.
		sub.put("input", Collections.singletonMap("a", Collections.singletonMap("value", "x * 10")));
		sub.put("output", Collections.singletonMap("b", Collections.singletonMap("value", "y")));
		node(d, "end", "End");
		chain(d, "start", "sub", "end");
		long released = release(P + "parent", "MANUAL", d, new long[] { child }, new Object[] { "x", intType, true, false },
				new Object[] { "y", intType, false, true });

		// Worked example: x = 4 gives a = 40 in the child, then b = 41, which comes back as y =
		// 41.
		long proc = run(released, "Complete", 4);
		assertEquals(Collections.singletonMap("y", 41), output(proc));
		List<DataRow> kids = TestHost.query("SELECT fid, fstate FROM t_isc_sf_proc_inst WHERE fparent_proc_id = ?", proc);
		assertEquals(1, kids.size());
		// The stored state is trimmed before comparing, as it may carry padding.
		assertEquals("Complete", String.valueOf(kids.get(0).get("fstate")).trim());
	}

	/** A LoopBlock runs its child script once per element of the list variable; the elements come back changed. */
	@Test
	public void loopBlockRunsChildrenPerElement() throws Exception {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		node(body, "times", "Script", "script", "items = items * factor;");
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		// loop_var names the list variable, factor is passed in, and items is written back. Inside
		// the body, items refers to the current element.
		node(d, "loop", "LoopBlock", "loop_var", "items", "input", "factor", "output", "items").put("subNode", body);
		node(d, "end", "End");
		chain(d, "start", "loop", "end");
		long released = release(P + "loop", "MANUAL", d, new long[0], new Object[] { "items", intType, true, true, true },
				new Object[] { "factor", intType, true, false });

		// Worked example: [1, 2, 3] times factor 10 gives [10, 20, 30]. The result is copied into
		// an ArrayList so equality does not depend on the returned list's class.
		long proc = run(released, "Complete", Arrays.asList(1, 2, 3), 10);
		Object items = ((Map<?, ?>) output(proc)).get("items");
		assertEquals(Arrays.asList(10, 20, 30), new ArrayList<Object>((List<?>) items));
	}

	/** A TimerWaiting node: its job fires on schedule, re-schedules while the condition is false, then resumes the flow. */
	@Test
	public void timerWaitingNodeResumesOnSchedule() throws Exception {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		// Two one-second schedule entries. Starting from n = 0, the first firing sets n = 1 and
		// the condition is false, so the node is re-scheduled. The second firing sets n = 2 and
		// the condition is true, so the flow resumes with n = 2.
		node(d, "wait", "TimerWaiting", "waiting_schedule", "[TimeSpan(0, 0, 1), TimeSpan(0, 0, 1)]", "condition", "n = n + 1; return n > 1;");
		node(d, "end", "End");
		chain(d, "start", "wait", "end");
		long released = release(P + "timer_wait", "MANUAL", d, new long[0], new Object[] { "n", intType, true, true });

		long proc = run(released, "Complete", 0);
		assertEquals(Collections.singletonMap("n", 2), output(proc));
	}

	/** Terminating a waiting process runs the terminate job: the process ends Terminated. */
	@Test
	public void waitingProcessIsTerminated() throws Exception {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		node(d, "wait", "TimerWaiting", "waiting_schedule", "TimeSpan(1)", "condition", "true");
		link(d, "start", "wait", null);
		long released = release(P + "terminate", "MANUAL", d, new long[0]);

		// run returns once the process is Waiting on the timer node, before the timer has resumed
		// it.
		long proc = run(released, "Waiting");
		// terminate only accepts the request. The state change comes from the terminate job, so
		// the test waits for Terminated.
		assertTrue(ServiceFlowEngine.terminate(proc));
		assertEquals("Terminated", waitFor(proc, "Terminated"));
	}

	/** An EndTermination node ends the process as Terminated (after the nodes before it ran). */
	@Test
	public void endTerminationNodeTerminatesProcess() throws Exception {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		node(d, "set", "Script", "script", "y = 3;");
		node(d, "stop", "EndTermination");
		chain(d, "start", "set", "stop");
		long released = release(P + "stop", "MANUAL", d, new long[0], new Object[] { "y", intType, false, true });

		long proc = run(released, "Terminated");
		// The y = 3 set before the EndTermination node is still readable as output after
		// termination.
		assertEquals(Collections.singletonMap("y", 3), output(proc));
	}

	/** Synchronous runs: with a process instance (ServiceFlowHelper.execute) and without one (executeWithoutProcInst). */
	@Test
	public void flowExecutesSynchronously() throws Exception {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		node(d, "calc", "Script", "script", "y = x + 1;");
		link(d, "start", "calc", null);
		long released = release(P + "sync", "MANUAL", d, new long[0], new Object[] { "x", intType, true, false },
				new Object[] { "y", intType, false, true });

		// execute takes the flow number and a positional input list, and returns the output and
		// the created instance's id. The id is then followed until its state reads Complete.
		Map<String, Object> r = ServiceFlowHelper.execute(P + "sync", Arrays.<Object>asList(1));
		assertEquals(Collections.singletonMap("y", 2), r.get("output"));
		assertEquals("Complete", waitFor(((Number) r.get("id")).longValue(), "Complete"));
		// Worked example: executeWithoutProcInst with x = 2 returns the outputs as an array, [3].
		// The count check after it shows that only execute left an instance row.
		assertEquals(Arrays.asList(3), Arrays.asList(ServiceFlowEngine.executeWithoutProcInst(released, new Object[] { 2 }, new HashMap<String, Object>())));
		assertEquals(1, TestHost.query("SELECT fid FROM t_isc_sf_proc_inst WHERE freleased_flow = ?", released).size());
	}

	/** A TimerStarter flow: release creates and enables the host schedule; the host running it starts the flow. */
	@Test
	public void timerStarterIsScheduledOnReleaseAndStartsFlow() throws Exception {
		// Records whether the host task definition existed before this release, for cleanUp.
		taskDefined = !TestHost.query("SELECT fid FROM t_sch_taskdefine WHERE fnumber = 'ISC_SF_TIMER_TASK'").isEmpty();
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "TimerStarter", "cron_expr", "0 0 3 * * ?", "start_time", "2020-01-01 00:00:00", "end_time",
				"2099-12-31 00:00:00", "interval", "0");
		node(d, "set", "Script", "script", "y = 5;");
		link(d, "start", "set", null);
		long released = release(P + "cron", "TIMER", d, new long[0], new Object[] { "y", intType, false, true });
		// The host job and schedule are both numbered iscb-sf- followed by the id of the flow just
		// released.
		String number = "iscb-sf-" + lastFlow();

		DataRow job = TestHost.query("SELECT fstatus, fparams FROM t_sch_job WHERE fnumber = ?", number).get(0);
		assertEquals("1", job.get("fstatus"));
		// The job parameters hold the released flow id as the string flowid, which is how the host
		// job finds the flow.
		assertEquals(String.valueOf(released), ((Map<?, ?>) Json.toObject(String.valueOf(job.get("fparams")))).get("flowid"));
		DataRow plan = TestHost.query("SELECT fstatus, fplan FROM t_sch_schedule WHERE fnumber = ?", number).get(0);
		assertEquals("1", plan.get("fstatus"));
		assertEquals("0 0 3 * * ?", plan.get("fplan"));

		// Running the host job directly starts the flow without waiting for the cron time. Exactly
		// one instance must exist right after.
		ServiceFactory.getService(ScheduleManager.class).runJob(number);
		List<DataRow> procs = TestHost.query("SELECT fid FROM t_isc_sf_proc_inst WHERE freleased_flow = ?", released);
		assertEquals(1, procs.size());
		long proc = ((Number) procs.get(0).get("fid")).longValue();
		assertEquals("Complete", waitFor(proc, "Complete"));
		assertEquals(Collections.singletonMap("y", 5), output(proc));
	}

	/** Disabling a TimerStarter flow leaves its host schedule off (the parser's save of the schedule writes only what it loaded). */
	@Test
	public void disabledTimerStarterLeavesScheduleOff() throws Exception {
		taskDefined = !TestHost.query("SELECT fid FROM t_sch_taskdefine WHERE fnumber = 'ISC_SF_TIMER_TASK'").isEmpty();
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "TimerStarter", "cron_expr", "0 0 3 * * ?", "start_time", "2020-01-01 00:00:00", "end_time",
				"2099-12-31 00:00:00", "interval", "0");
		release(P + "off", "TIMER", d, new long[0]);
		// Disabling the flow just released must leave its schedule at status 0, with a name
		// carrying the expected warning fragment.
		ServiceFlowReleaser.disableDefine(lastFlow());
		DataRow plan = TestHost.query("SELECT fstatus, fname FROM t_sch_schedule WHERE fnumber = ?", "iscb-sf-" + lastFlow()).get(0);
		assertEquals("0", plan.get("fstatus"));
		assertTrue(String.valueOf(plan.get("fname")).contains("严禁人工启用"));
	}

	/** A node with wait_for_on_failed: its failure submits a retry job at the scheduled time, whose rerun succeeds. */
	@Test
	public void failedNodeIsRetriedOnSchedule() throws Exception {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		// Worked example: n starts at 0. The first run sets n = 1 and throws, so the failure
		// schedules a retry one second later. The rerun sets n = 2 and succeeds.
		node(d, "flaky", "Script", "script", "n = n + 1; if (n < 2) { throw 'first try'; }", "wait_for_on_failed", "TimeSpan(0, 0, 1)");
		link(d, "start", "flaky", null);
		long released = release(P + "retry", "MANUAL", d, new long[0], new Object[] { "n", intType, true, true });

		long proc = run(released, "Complete", 0);
		assertEquals(Collections.singletonMap("n", 2), output(proc));
		// Two job instances are owned by the process: the original run and the retry.
		assertEquals(2, TestHost.query("SELECT fid FROM t_isc_job_inst WHERE fjob_owner = ?", proc).size());
	}

	/** An ApiInvoker node calls a script API of the flow's resources with variable and fixed inputs and assigns its output. */
	@Test
	public void apiInvokerNodeCallsScriptApi() throws Exception {
		// An enabled script API with integer inputs a and b and output sum. It is saved before
		// release so its id can be given as a flow resource.
		DynamicObject a = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
		a.set("number", P + "api");
		a.set("name", P + "api");
		a.set("enable", "1");
		a.set("script_tag", "sum = a + b;");
		for (String in : new String[] { "a", "b" }) {
			DynamicObject r = a.getDynamicObjectCollection("inputs").addNew();
			r.set("input_field", in);
			r.set("input_data_type", "INTEGER");
		}
		DynamicObject out = a.getDynamicObjectCollection("outputs").addNew();
		out.set("output_field", "sum");
		out.set("output_data_type", "INTEGER");
		SaveServiceHelper.save(new DynamicObject[] { a });
		// Kept in the static field so the class cleanUp can delete the script's rows.
		api = a.getLong("id");

		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		Map<String, Object> call = node(d, "call", "ApiInvoker", "func", P + "api", "func_type", "isc_apic_script");
		Map<String, Object> input = new LinkedHashMap<String, Object>();
		input.put("a", Collections.singletonMap("var_value", "x"));
		// a is read from the flow variable x, while b is the fixed value 5.
		input.put("b", Collections.singletonMap("fixed_value", "5"));
		call.put("input", input);
		call.put("output", Collections.singletonMap("sum", Collections.singletonMap("var_value", "y")));
		link(d, "start", "call", null);
		// This release overload also names isc_apic_script as the resource entity for the api id.
		long released = release(P + "api", "MANUAL", d, "isc_apic_script", new long[] { api }, new Object[] { "x", intType, true, false },
				new Object[] { "y", intType, false, true });

		long proc = run(released, "Complete", 7);
		// Worked example: x = 7 plus the fixed 5 gives sum 12, which the node assigns to y.
		assertEquals(Collections.singletonMap("y", 12), output(proc));
	}
}
