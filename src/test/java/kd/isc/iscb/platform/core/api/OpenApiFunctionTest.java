/*
 * Checks that a script API's script can call another, published script API over HTTP, both through
 * invokeOpenApi and through OpenAPI.invokeOperation. The inner API (c = a + b) is published to
 * t_open_apiservice, and the host is started on a free port. The iscb.url property then points the
 * script functions at that port, and the outer API runs directly through ScriptApiDispatcher. The
 * inner API's log rows show that both calls arrived, and tearDown removes the service, logs and
 * script rows of both APIs.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.api.openapi.OpenApi;
import kd.isc.iscb.platform.core.util.CommonUtil;

/** 1.D: the script functions of fn.openapi (invokeOpenApi, OpenAPI.invokeOperation) post to the host's gateway over HTTP. */
public class OpenApiFunctionTest {
	private static final String P = "OpenApiFunctionTest";
	private HttpServer http;
	/**
	 * inner is the published c = a + b API and outer is the calling script API; both ids are kept
	 * for tearDown.
	 */
	private long inner, outer;

	@After
	public void tearDown() throws Exception {
		if (http != null) {
			http.stop(0);
		}
		System.clearProperty("iscb.url");
		TestHost.update("DELETE FROM t_open_apiservice WHERE fnumber = ?", "script_" + P + "_add");
		for (long id : new long[] { inner, outer }) {
			TestHost.update("DELETE FROM t_iscb_apic_log WHERE fapi = ?", id);
			for (String t : new String[] { "_in", "_out", "_l", "" }) {
				TestHost.update("DELETE FROM t_iscb_apic_script" + t + " WHERE fid = ?", id);
			}
		}
	}

	@Test
	public void scriptCallsAPublishedApiThroughTheGateway() throws Exception {
		TestHost.boot();
		DynamicObject add = ScriptApiPublishTest.newScriptApi(P + "_add", "1", true, "1");
		inner = add.getLong("id");
		new OpenApi(add).buildOpenApiAndSave();
		// Port 0 lets the server take any free port, which is read back from its address to build
		// the URL.
		http = Launcher.start(0);
		System.setProperty("iscb.url", "http://localhost:" + http.getAddress().getPort());

		DynamicObject a = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
		a.set("number", P);
		a.set("name", P);
		a.set("enable", "1");
		// With x = 5 the first call gives c = 5 + 1 = 6 and the second gives c = 5 + 2 = 7, so r =
		// 6 * 100 + 7 = 607 and both results stay visible in one number.
		a.set("script_tag", "var one = invokeOpenApi('app/iscb/script_" + P + "_add?caller=fn', {\"a\": x, \"b\": 1});\n"
				+ "var two = OpenAPI.invokeOperation('/kapi/app/iscb/script_" + P + "_add', {\"a\": x, \"b\": 2});\n"
				+ "r = one.data.c * 100 + two.data.c;");
		DynamicObject in = a.getDynamicObjectCollection("inputs").addNew();
		in.set("input_field", "x");
		in.set("input_data_type", "int");
		DynamicObject out = a.getDynamicObjectCollection("outputs").addNew();
		out.set("output_field", "r");
		out.set("output_data_type", "int");
		CommonUtil.check(OperationServiceHelper.executeOperate("save", "isc_apic_script", new DynamicObject[] { a }, OperateOption.create()));
		outer = a.getLong("id");

		// The outer API is not published, so it is run through the dispatcher directly, with no
		// caller.
		ApiResult r = ScriptApiDispatcher.INSTANCE.handleRequest(P, null, new java.util.HashMap<String, Object>(Collections.singletonMap("x", 5)));
		assertTrue(r.getMessage(), r.getSuccess());
		assertEquals(607, ((Map<?, ?>) r.getData()).get("r"));
		// Both calls reach the inner API, whose record_log is on, so it logs two successful rows;
		// only the first names caller=fn in its path.
		assertEquals(2, TestHost.query("SELECT fid FROM t_iscb_apic_log WHERE fapi = ? AND fstate = 'S'", inner).size());
		assertEquals(1, TestHost.query("SELECT fid FROM t_iscb_apic_log WHERE fapi = ? AND fcaller = 'fn'", inner).size());
	}
}
