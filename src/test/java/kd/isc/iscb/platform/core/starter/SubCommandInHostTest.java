/*
 * Checks that sub-commands run by a second launcher JVM act inside the host that this test starts.
 * startHost starts the host once on a free port, and launcher forks a JVM that points at the same
 * database and that port. The test then reads back what the child did: an environment variable's
 * new value through a script, and an mq start's log row and process state. The static var carries
 * the saved variable's id to cleanUp, which stops the host before it deletes the rows.
 */
package kd.isc.iscb.platform.core.starter;

import static kd.isc.iscb.platform.core.sf.SfFixture.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.sf.SfFixture;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/** With the host started, sub-commands of a second launcher process run in that host: an mq flow start completes, a save is seen. */
public class SubCommandInHostTest {
	private static final String P = "SubCommandInHostTest";
	private static HttpServer http;
	/**
	 * The test sets this and cleanUp reads it, so it is static; it stays 0 if the save never ran.
	 */
	private static long var;

	@BeforeClass
	public static void startHost() throws Exception {
		System.setProperty("iscb.db.url", TestHost.URL);
		// Port 0 lets the system pick a free port; launcher reads the bound port back from the
		// server's address.
		http = Launcher.start(0);
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		http.stop(0);
		TestHost.update("DELETE FROM t_isc_mq_starter_log WHERE fnumber = ?", P);
		TestHost.update("DELETE FROM t_isc_env_variable WHERE fid = ?", var);
		SfFixture.cleanUp();
	}

	/** Runs the launcher's main in another JVM (on this host's port) and gives its output. */
	private static String launcher(String... args) throws Exception {
		// The database URL and the host's port go to the child as system properties ahead of the
		// main class, so the child's sub-command uses this database and reaches this host.
		List<String> cmd = new ArrayList<String>(Arrays.asList("-Discb.db.url=" + TestHost.URL, "-Discb.http.port=" + http.getAddress().getPort(),
				Launcher.class.getName()));
		cmd.addAll(Arrays.asList(args));
		return TestHost.java(cmd.toArray(new String[0]));
	}

	@Test
	public void subCommandsOfAnotherProcessRunInTheHost() throws Exception {
		long intType = simpleType("integer");
		DynamicObject v = BusinessDataServiceHelper.newDynamicObject("isc_env_variable");
		v.set("number", P);
		v.set("name", "v");
		v.set("value", "1");
		v.set("type", intType);
		OperationServiceHelper.executeOperate("save", "isc_env_variable", new DynamicObject[] { v }, OperateOption.create());
		var = v.getLong("id");
		// The variable was saved here with value 1, and the script reads it back through ISC_ENV
		// by its number.
		assertEquals("1", D.s(IscScript.compile("return ISC_ENV." + P + ";").eval()));
		File json = File.createTempFile(P, ".json");
		// The JSON names the saved row by its id and gives it the new value 2.
		Files.write(json.toPath(), ("{\"id\":" + var + ",\"value\":\"2\"}").getBytes(StandardCharsets.UTF_8));
		launcher("save", "isc_env_variable", json.getPath());
		json.delete();
		// Reading 2 here shows that the save done by the other process is visible in this one.
		assertEquals("2", D.s(IscScript.compile("return ISC_ENV." + P + ";").eval()));

		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		node(d, "calc", "Script", "script", "y = x * 2;");
		link(d, "start", "calc", null);
		// The flow is MANUAL and its script doubles x, so a start with x = 21 gives y = 42, though
		// only the process state is checked.
		release(P, "MANUAL", d, new long[0], new Object[] { "x", intType, true, false }, new Object[] { "y", intType, false, true });
		launcher("mq", "iscb.isc_mq_start_serviceflow", "{\"service_process_number\":\"" + P + "\",\"params\":{\"x\":21},\"appid\":\"iscb\",\"entity\":\"e\",\"operation\":\"o\",\"boid\":\"1\"}");
		// The mq start writes a log row under the flow number; its state is S on success and
		// fdetail then holds the started process id, while fdetail_tag is shown if the state
		// differs.
		DataRow log = TestHost.query("SELECT fstate, fdetail, fdetail_tag FROM t_isc_mq_starter_log WHERE fnumber = ?", P).get(0);
		assertEquals(D.s(log.get("fdetail_tag")), "S", D.s(log.get("fstate")));
		long proc = D.l(log.get("fdetail"));
		assertEquals("Complete", waitFor(proc, "Complete"));
	}
}
