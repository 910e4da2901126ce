/*
 * Publishes a c = a + b script API to the host open platform and calls it through the /kapi
 * gateway in several ways. It is called in process with Launcher.api, over real HTTP, as a version
 * 2 route, while stopped at a predefined debug breakpoint, and with tracing on and off. setUp
 * boots the host, saves a fresh API under a per-test number and builds its v1 open-API service;
 * tearDown deletes its logs, service row and script rows. The static newScriptApi also builds the
 * APIs used by the other tests in this package.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.api.openapi.OpenApi;
import kd.isc.iscb.platform.core.debug.PredefinedBreakpointManager;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.platform.core.debug.ScriptDebugSignal;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.parser.Program;

/** 1.A/1.B/1.D: a script API published to the host open platform (v1) and called through the gateway. */
public class ScriptApiPublishTest {
	/**
	 * Counts the tests run in this JVM, so each one gets its own number.
	 */
	private static int seq;
	private String NUM;
	/**
	 * Id of the API saved by setUp, used by the queries and by tearDown.
	 */
	private long id;

	/** Saves an enabled script API c = a + b (inputs a, b int; output c int). */
	static DynamicObject newScriptApi(String number, String enable, boolean recordLog, String version) {
		DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
		api.set("number", number);
		api.set("name", number);
		api.set("enable", enable);
		api.set("record_log", recordLog);
		// Version "1" publishes to t_open_apiservice and version "2" to the custom-API route
		// tables, as the version 2 test shows.
		api.set("openapi_version", version);
		// The breakpoint test parses this same text to find the script's resource id, so the two
		// strings must stay equal.
		api.set("script_tag", "c = a + b;");
		for (String in : new String[] { "a", "b" }) {
			DynamicObject r = api.getDynamicObjectCollection("inputs").addNew();
			r.set("input_field", in);
			r.set("input_data_type", "int");
			r.set("input_description", in);
		}
		DynamicObject out = api.getDynamicObjectCollection("outputs").addNew();
		out.set("output_field", "c");
		out.set("output_data_type", "int");
		out.set("output_description", "sum");
		// The save must succeed; the API is then reloaded from the store, so the caller gets it
		// with its id and entries as saved.
		assertTrue(OperationServiceHelper.executeOperate("save", "isc_apic_script", new DynamicObject[] { api }, OperateOption.create()).isSuccess());
		return BusinessDataServiceHelper.loadSingle(api.getPkValue(), "isc_apic_script");
	}

	@Before
	public void setUp() {
		TestHost.boot();
		NUM = "ScriptApiPublishTest_" + ++seq; // numbers are cached per JVM: a fresh one per test
		DynamicObject api = newScriptApi(NUM, "1", true, "1");
		id = api.getLong("id");
		// Builds and saves the v1 service named script_ plus the number, which the gateway serves
		// under /kapi.
		new OpenApi(api).buildOpenApiAndSave();
	}

	@After
	public void tearDown() throws Exception {
		TestHost.update("DELETE FROM t_iscb_apic_log WHERE fapi = ?", id);
		TestHost.update("DELETE FROM t_open_apiservice WHERE fnumber = ?", "script_" + NUM);
		for (String t : new String[] { "t_iscb_apic_script_in", "t_iscb_apic_script_out", "t_iscb_apic_script_l", "t_iscb_apic_script" }) {
			TestHost.update("DELETE FROM " + t + " WHERE fid = ?", id);
		}
	}

	@Test
	public void publishedScriptApiAnswersThroughTheGateway() throws Exception {
		// Exactly one service row exists, and its URL format is the path that follows /kapi.
		List<DataRow> svc = TestHost.query("SELECT furlformat, fenable FROM t_open_apiservice WHERE fnumber = ?", "script_" + NUM);
		assertEquals(1, svc.size());
		assertEquals("/app/iscb/script_" + NUM, svc.get(0).get("furlformat"));

		// caller=x in the query string is what the log records as fcaller, and 2 + 3 = 5.
		ApiResult r = Launcher.api("/kapi/app/iscb/script_" + NUM + "?caller=x", "{\"a\":2,\"b\":3}");
		assertTrue(r.getMessage(), r.getSuccess());
		assertEquals(5, ((java.util.Map<?, ?>) r.getData()).get("c"));

		// record_log is on, so the call leaves exactly one log row.
		List<DataRow> log = TestHost.query("SELECT fstate, fcaller, fparams_tag FROM t_iscb_apic_log WHERE fapi = ?", id);
		assertEquals(1, log.size());
		assertEquals("S", String.valueOf(log.get(0).get("fstate")).trim());
		assertEquals("x", log.get(0).get("fcaller"));
	}

	/** A predefined breakpoint registered by the script's resource id stops the next call at that line until resumed. */
	@Test
	public void predefinedBreakpointStopsTheNextCall() throws Exception {
		Functions.init();
		// Clears breakpoints so that none left by other code can stop this call.
		PredefinedBreakpointManager.clearBreakpoints();
		ScriptDebugCache.enableDebug();
		try {
			PredefinedBreakpointManager.registerBreakpoints(Collections.singletonMap(Program.parse("c = a + b;", null).getResourceId(), Arrays.asList(1)));
			// Captured here because the call runs on another thread, which restores this request
			// context before calling.
			RequestContext ctx = RequestContext.get();
			ApiResult[] r = new ApiResult[1];
			// The call blocks at the breakpoint, so it runs on its own thread while this one waits
			// for the stop; r carries its result back.
			Thread call = new Thread(() -> {
				RequestContextCreator.restoreForMQ(ctx);
				r[0] = Launcher.api("/kapi/app/iscb/script_" + NUM, "{\"a\":2,\"b\":3}");
			});
			call.start();
			Collection<Map<String, Object>> bps = null;
			// Polls every 50 ms, for up to 10 s, until the stopped call shows up as a breakpoint.
			for (long end = System.currentTimeMillis() + 10000; (bps == null || bps.isEmpty()) && System.currentTimeMillis() < end; Thread.sleep(50)) {
				bps = ScriptDebugCache.getBreakpoints(0);
			}
			Map<String, Object> bp = bps.iterator().next();
			assertEquals(1, D.i(bp.get("line")));
			// Resuming by the breakpoint's id lets the call finish; join then waits up to 10 s for
			// it.
			ScriptDebugSignal.resume((String) bp.get("id"));
			call.join(10000);
			assertEquals(5, ((Map<?, ?>) r[0].getData()).get("c"));
		} finally {
			// Debug mode and the breakpoints are reset even when an assertion fails.
			ScriptDebugCache.disableDebug();
			PredefinedBreakpointManager.clearBreakpoints();
		}
	}

	@Test
	public void version2PublishedApiAnswersThroughTheRoute() throws Exception {
		// Version "2" with logging off; the "2" suffix keeps this number apart from setUp's API.
		DynamicObject api = newScriptApi(NUM + "2", "1", false, "2");
		long id2 = api.getLong("id");
		try {
			new OpenApi(api).buildOpenApiAndSave();
			// Version 2 writes a t_openapi_customapi row with OpenApiVersion2Dispatcher as its
			// class and one body row per input, in input order.
			List<DataRow> svc = TestHost.query("SELECT fid, furlformat, fclassname FROM t_openapi_customapi WHERE fnumber = ?", "script_" + NUM + "2");
			assertEquals(1, svc.size());
			assertEquals(OpenApiVersion2Dispatcher.class.getName(), svc.get(0).get("fclassname"));
			List<DataRow> body = TestHost.query("SELECT fparamname FROM t_openapi_customapi_body WHERE fid = ? ORDER BY fseq", svc.get(0).get("fid"));
			assertEquals("[a, b]", body.stream().map(r -> r.get("fparamname")).collect(java.util.stream.Collectors.toList()).toString());
			// The v2 route answers with 7 + 1 = 8.
			ApiResult r = Launcher.api("/kapi/v2/iscb/route/script_" + NUM + "2?caller=x", "{\"a\":7,\"b\":1}");
			assertTrue(r.getMessage(), r.getSuccess());
			assertEquals(8, ((java.util.Map<?, ?>) r.getData()).get("c"));
			// A string for the int field a fails with the type error that names the field.
			r = Launcher.api("/kapi/v2/iscb/route/script_" + NUM + "2", "{\"a\":\"x\"}");
			assertTrue(r.getMessage(), !r.getSuccess() && r.getMessage().contains("字段（a）参数类型错误"));
		} finally {
			// The custom-API row is looked up again by number to get its id; record_log is off, so
			// there are no log rows to delete.
			Object sid = TestHost.query("SELECT fid FROM t_openapi_customapi WHERE fnumber = ?", "script_" + NUM + "2").get(0).get("fid");
			for (String t : new String[] { "t_openapi_customapi_body", "t_openapi_customapi_resp", "t_openapi_customapi" }) {
				TestHost.update("DELETE FROM " + t + " WHERE fid = ?", sid);
			}
			for (String t : new String[] { "t_iscb_apic_script_in", "t_iscb_apic_script_out", "t_iscb_apic_script_l", "t_iscb_apic_script" }) {
				TestHost.update("DELETE FROM " + t + " WHERE fid = ?", id2);
			}
		}
	}

	@Test
	public void overHttp() throws Exception {
		// A real HTTP server on a free port, stopped in finally.
		HttpServer http = Launcher.start(0);
		try {
			URL u = new URL("http://localhost:" + http.getAddress().getPort() + "/kapi/app/iscb/script_" + NUM + "?caller=x");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write("{\"a\":40,\"b\":2}".getBytes(StandardCharsets.UTF_8));
			}
			assertEquals(200, c.getResponseCode());
			try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
				// The \A delimiter makes the Scanner read the whole response as one token.
				JSONObject r = JSON.parseObject(s.useDelimiter("\\A").next());
				assertTrue(r.toString(), r.getBooleanValue("success"));
				// 40 + 2 = 42.
				assertEquals(42, r.getJSONObject("data").getIntValue("c"));
			}
		} finally {
			http.stop(0);
		}
	}

	/** With the app parameter enable_trace on, the call leaves its trace rows (the OpenAPI root and the API under it); off, none. */
	@Test
	public void tracedCallIsRecordedOnlyWithTracingOn() throws Exception {
		// Set one millisecond back, so rows started in this same millisecond still match.
		java.sql.Timestamp t0 = new java.sql.Timestamp(System.currentTimeMillis() - 1);
		try {
			AppParameterServiceHelper.putAppParameter("enable_trace", "true");
			assertTrue(Launcher.api("/kapi/app/iscb/script_" + NUM + "?caller=x", "{\"a\":1,\"b\":1}").getSuccess());
			// With tracing on, the gateway call leaves one root row named OpenAPI that has no
			// parent (fparent 0) and ended with state S.
			List<DataRow> root = TestHost.query("SELECT fid, fparent, fstate, fend_time FROM t_iscb_biz_trace_tree WHERE fname = 'OpenAPI' AND fstart_time >= ?", t0);
			assertEquals(1, root.size());
			assertEquals("S", root.get(0).get("fstate"));
			assertEquals(0L, ((Number) root.get(0).get("fparent")).longValue());
			List<DataRow> api = TestHost.query("SELECT fname, fstate FROM t_iscb_biz_trace_tree WHERE fparent = ?", root.get(0).get("fid"));
			assertEquals(1, api.size());
			// The root's single child is the API run, whose name starts with EXE_APIL:.
			assertTrue(String.valueOf(api.get(0).get("fname")), String.valueOf(api.get(0).get("fname")).startsWith("EXE_APIL:"));

			AppParameterServiceHelper.removeAppParameter("enable_trace");
			java.sql.Timestamp t1 = new java.sql.Timestamp(System.currentTimeMillis() - 1);
			assertTrue(Launcher.api("/kapi/app/iscb/script_" + NUM + "?caller=x", "{\"a\":1,\"b\":1}").getSuccess());
			// Once the parameter is removed, a second call leaves no trace row started since t1.
			assertEquals(0, TestHost.query("SELECT fid FROM t_iscb_biz_trace_tree WHERE fstart_time >= ?", t1).size());
		} finally {
			AppParameterServiceHelper.removeAppParameter("enable_trace");
			// Deletes every trace row started since t0, which covers both calls.
			TestHost.update("DELETE FROM t_iscb_biz_trace_tree WHERE fstart_time >= ?", t0);
		}
	}
}
