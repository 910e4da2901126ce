/*
 * Saves an RPA process with one parameter named who. It then releases a flow whose RPA node maps
 * variable x into that parameter and writes its result into task, and runs the flow with x =
 * "robin". The checks read the task row the node added: robot r1, the parameter list as Name/Value
 * JSON, and a flow output equal to that task's id. cleanUp removes the tasks, parameters and
 * process rows by number before clearing the flow fixtures.
 */
package kd.isc.iscb.platform.core.sf;

import static kd.isc.iscb.platform.core.sf.SfFixture.*;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.launcher.Launcher;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.util.db.DataRow;

/** A flow with an RPA node: the node reads the process's parameters from the RPA service and hands it a task, whose id it outputs. */
public class RpaNodeTest {
	private static final String P = "RpaNodeTest";

	@After
	public void cleanUp() throws Exception {
		// Tasks go first, then parameters found through the process number, then the process. The
		// parameter delete needs the process row for its subquery.
		TestHost.update("DELETE FROM t_rpa_task WHERE fprocess = ?", P);
		TestHost.update("DELETE FROM t_rpa_process_param WHERE fid IN (SELECT fid FROM t_rpa_process WHERE fnumber = ?)", P);
		TestHost.update("DELETE FROM t_rpa_process WHERE fnumber = ?", P);
		SfFixture.cleanUp();
	}

	@Test
	public void rpaNodeAddsTaskAndFlowCompletes() throws Exception {
		TestHost.startEngine();
		Launcher.save("rpa_process", DcFixture.map("number", P, "version", "2", "params", JSONArray.parse("[{\"name\":\"who\"}]")));
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		// version "2" matches the version of the process saved above, and robot r1 is the one the
		// task must record.
		node(d, "rpa", "RPA", "rpa_flow", P, "rpa_robot_id", "r1", "version", "2", "output", "task")
				.put("input", Collections.singletonMap("who", Collections.singletonMap("param_var", "x")));
		chain(d, "start", "rpa");
		long str = simpleType("string");
		// x is an input string and task an output string. The empty long array means no resources.
		long released = release(P, "MANUAL", d, new long[0], new Object[] { "x", str, true, false }, new Object[] { "task", str, false, true });

		// "robin" is passed as the one input x, and the process must reach Complete.
		long proc = run(released, "Complete", "robin");
		List<DataRow> tasks = TestHost.query("SELECT fid, frobot, fparams FROM t_rpa_task WHERE fprocess = ?", P);
		assertEquals(1, tasks.size());
		assertEquals("r1", tasks.get(0).get("frobot"));
		// The node sends the mapped input as a Name/Value list, so who carries the value robin
		// taken from x.
		assertEquals("[{\"Name\":\"who\",\"Value\":\"robin\"}]", tasks.get(0).get("fparams"));
		assertEquals(Collections.singletonMap("task", String.valueOf(tasks.get(0).get("fid"))), output(proc));
	}
}
