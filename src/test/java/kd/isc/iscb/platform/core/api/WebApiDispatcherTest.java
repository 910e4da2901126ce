/*
 * Checks a WebAPI definition end to end against a local HTTP server whose /double path returns
 * twice the x in its body. setUp saves a connection type with a login script, a link, a data
 * source, and the API with its headers, URL parameter, body and response fields. It then generates
 * the invoke script from that configuration and saves it onto the API. The tests run the API
 * through WebApiDispatcher and compare what the server recorded in seen with what the API returned
 * and logged. tearDown stops the server, deletes every saved row and resets the database type
 * environment.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.util.db.DataRow;

/** 1.E: a WebAPI definition (isc_apic_webapi) with its generated invoke script, called against a local HTTP server. */
public class WebApiDispatcherTest {
	private static final String P = "WebApiDispatcherTest_";
	private HttpServer http;
	/**
	 * Filled by the server handler with the last request's method, X-Token and X-User headers and
	 * query string.
	 */
	private final Map<String, String> seen = new HashMap<>();
	private long typeId, linkId, dsId, apiId;

	private static DynamicObject save(DynamicObject o) {
		SaveServiceHelper.save(new DynamicObject[] { o });
		return o;
	}

	/**
	 * kv is read as field and value pairs on a new row of the named entry.
	 */
	private static void entry(DynamicObject o, String entry, Object... kv) {
		DynamicObject r = o.getDynamicObjectCollection(entry).addNew();
		for (int i = 0; i < kv.length; i += 2) {
			r.set((String) kv[i], kv[i + 1]);
		}
	}

	@Before
	public void setUp() throws Exception {
		TestHost.boot();
		// Port 0 takes a free port, which is read back for url_prefix.
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/double", ex -> {
			// The \A delimiter reads the whole request body as one token.
			try (Scanner s = new Scanner(ex.getRequestBody(), "UTF-8")) {
				JSONObject in = JSON.parseObject(s.useDelimiter("\\A").next());
				seen.put("token", ex.getRequestHeaders().getFirst("X-Token"));
				seen.put("method", ex.getRequestMethod());
				seen.put("user", ex.getRequestHeaders().getFirst("X-User"));
				// getQuery returns the query string decoded, which the second test compares as
				// written.
				seen.put("who", ex.getRequestURI().getQuery());
				// The reply holds y = x * 2 plus an extra field that the API does not declare.
				byte[] out = ("{\"y\":" + in.getIntValue("x") * 2 + ",\"extra\":1}").getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, out.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(out);
				}
			}
		});
		http.start();

		DynamicObject type = BusinessDataServiceHelper.newDynamicObject("isc_connection_type");
		type.set("number", P + "http");
		type.set("name", P + "http");
		type.set("enable", true);
		type.set("factory_class", WebApiConnectionFactory.class.getName());
		// The login script builds the session value from the link's user, so user u1 gives tok-u1.
		type.set("login_script_tag", "return 'tok-' + $user;");
		typeId = save(type).getLong("id");
		// Reset after the new type is saved, and again in tearDown after it is deleted.
		DatabaseType.resetEnvironment();

		DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		link.set("number", P + "link");
		link.set("name", P + "link");
		// The link's database type is the number of the connection type saved above.
		link.set("database_type", P + "http");
		link.set("user", "u1");
		linkId = save(link).getLong("id");
		DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("isc_data_source");
		ds.set("number", P + "ds");
		ds.set("name", P + "ds");
		ds.set("dblink", linkId);
		dsId = save(ds).getLong("id");

		DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_webapi");
		api.set("number", P + "double");
		api.set("name", P + "double");
		api.set("enable", "1");
		api.set("record_log", true);
		api.set("group", dsId);
		api.set("method", "POST");
		api.set("url_prefix", "http://localhost:" + http.getAddress().getPort());
		api.set("url_path", "/double");
		api.set("timeout", 5000);
		api.set("charset", "UTF-8");
		api.set("need_format_result", true);
		entry(api, "web_req_header", "req_h_param_name", "Content-Type", "req_h_param_value", "application/json", "req_h_param_type", "string");
		// $session makes the header carry the login script's result.
		entry(api, "web_req_header", "req_h_param_name", "X-Token", "req_h_param_value", "$session", "req_h_param_type", "string");
		// No value is set here; the second test supplies X-User itself.
		entry(api, "web_req_header", "req_h_param_name", "X-User", "req_h_param_type", "string");
		entry(api, "web_url_params", "url_param_name", "who", "url_param_type", "string");
		entry(api, "web_req_body", "req_b_param_name", "x", "req_b_param_type", "int", "req_b_param_required", true);
		entry(api, "web_resp_body", "resp_b_param_name", "y", "resp_b_param_type", "int");
		// A placeholder until the script generated from the saved configuration replaces it.
		api.set("invoke_script_tag", "return null;");
		save(api);
		// as the UI does: generate the default invoke script from the configuration and save it
		api.set("invoke_script_tag", new WebApi(BusinessDataServiceHelper.loadSingle(api.getPkValue(), "isc_apic_webapi")).getInvokeScript());
		apiId = save(api).getLong("id");
	}

	@After
	public void tearDown() throws Exception {
		http.stop(0);
		TestHost.update("DELETE FROM t_iscb_apic_log WHERE fapi = ?", apiId);
		for (String t : new String[] { "t_iscb_apic_webapi_url", "t_iscb_apic_webapi_hdr", "t_iscb_apic_webapi_req", "t_iscb_apic_webapi_resp", "t_iscb_apic_webapi_l", "t_iscb_apic_webapi" }) {
			TestHost.update("DELETE FROM " + t + " WHERE fid = ?", apiId);
		}
		for (String t : new String[] { "t_isc_datasource_l", "t_isc_datasource" }) {
			TestHost.update("DELETE FROM " + t + " WHERE fid = ?", dsId);
		}
		for (String t : new String[] { "t_isc_database_link_l", "t_isc_database_link" }) {
			TestHost.update("DELETE FROM " + t + " WHERE fid = ?", linkId);
		}
		for (String t : new String[] { "t_iscb_connection_type_l", "t_iscb_connection_type" }) {
			TestHost.update("DELETE FROM " + t + " WHERE fid = ?", typeId);
		}
		DatabaseType.resetEnvironment();
	}

	@Test
	public void webApiCallsTheHttpServiceAndNarrowsTheAnswer() throws Exception {
		Map<String, Object> body = new HashMap<>();
		// x is given as the string "21" for an int body field, and the answer comes back with y =
		// 42.
		body.put("x", "21");
		// The license flag is pushed around the call and popped in finally.
		ConnectionManager.pushResLicense(true);
		Object r;
		try {
			r = WebApiDispatcher.execute(P + "double", body);
		} finally {
			ConnectionManager.popResLicense();
		}
		// y is the only declared response field, so with need_format_result on the extra field is
		// dropped.
		assertEquals("{y=42}", String.valueOf(r));
		assertEquals("POST", seen.get("method"));
		// tok- plus the link's user u1, sent through $session.
		assertEquals("tok-u1", seen.get("token"));
		List<DataRow> log = TestHost.query("SELECT fstate FROM t_iscb_apic_log WHERE fapi = ?", apiId);
		assertEquals(1, log.size());
		assertEquals("S", String.valueOf(log.get(0).get("fstate")).trim());
	}

	/** A header with "-" and a query value the caller supplies reach the service as they were given. */
	@Test
	public void callerHeaderAndQueryValueArriveIntact() throws Exception {
		Map<String, Object> body = new HashMap<>();
		body.put("x", 1);
		ConnectionManager.pushResLicense(true);
		try {
			WebApi api = new WebApi(BusinessDataServiceHelper.loadSingle(apiId, "isc_apic_webapi")); // not the one cached by number
			WebApiDispatcher.execute(api, body, new HashMap<>(java.util.Collections.singletonMap("X-User", "u-7")),
					new HashMap<>(java.util.Collections.singletonMap("who", "Bo Lié")));
		} finally {
			ConnectionManager.popResLicense();
		}
		assertEquals("u-7", seen.get("user"));
		// The space and the accented letter arrive as they were given once the server decodes the
		// query.
		assertEquals("who=Bo Lié", seen.get("who"));
	}
}
