/*
 * Drives the script API dispatcher with failing requests: a disabled or unknown API, an API that
 * needs a registered and authorised caller, and input that does not fit the declared int type.
 * Each API is the c = a + b script from ScriptApiPublishTest, saved under a prefixed number and
 * called by that number through ScriptApiDispatcher.handleRequest without publishing. The ids of
 * the APIs, callers and permissions are collected in two lists, so tearDown can delete their logs
 * and rows.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.db.DataRow;

/** 1.A/1.B error paths of the script API gateway: disabled API, caller authorisation, bad input (logged as failed). */
public class ScriptApiErrorPathTest {
	private static final String P = "ScriptApiErrorPathTest_";
	private final List<Long> apis = new ArrayList<>();
	/**
	 * Holds both caller and permission ids; tearDown deletes each id from both tables, and only
	 * one of the two holds a row with that id.
	 */
	private final List<Long> rows = new ArrayList<>();

	/**
	 * The host is booted once for the whole class.
	 */
	@BeforeClass
	public static void boot() {
		TestHost.boot();
	}

	@After
	public void tearDown() throws Exception {
		for (long id : apis) {
			TestHost.update("DELETE FROM t_iscb_apic_log WHERE fapi = ?", id);
			for (String t : new String[] { "t_iscb_apic_script_in", "t_iscb_apic_script_out", "t_iscb_apic_script_l", "t_iscb_apic_script" }) {
				TestHost.update("DELETE FROM " + t + " WHERE fid = ?", id);
			}
		}
		for (long id : rows) {
			TestHost.update("DELETE FROM t_iscb_apic_permission WHERE fid = ?", id);
			TestHost.update("DELETE FROM t_iscb_apic_caller WHERE fid = ?", id);
		}
	}

	/**
	 * Creates the API under the class prefix and records its id for tearDown.
	 */
	private DynamicObject api(String name, String enable, boolean log) {
		DynamicObject api = ScriptApiPublishTest.newScriptApi(P + name, enable, log, "1");
		apis.add(api.getLong("id"));
		return api;
	}

	private static ApiResult call(String name, String caller, String json) {
		// The JSON body is parsed with fastjson into the input map that the dispatcher takes.
		return ScriptApiDispatcher.INSTANCE.handleRequest(P + name, caller, (Map<String, Object>) com.alibaba.fastjson.JSON.parseObject(json));
	}

	@Test
	public void disabledApiIsRefused() {
		api("off", "0", false);
		ApiResult r = call("off", null, "{\"a\":1,\"b\":2}");
		assertFalse(r.getSuccess());
		assertTrue(r.getMessage(), r.getMessage().contains("已禁用"));
		// A number with no saved API behind it is refused as well.
		assertFalse(call("nosuch", null, "{}").getSuccess());
	}

	@Test
	public void authRequiredNeedsARegisteredCallerWithPermission() {
		DynamicObject api = api("auth", "1", false);
		api.set("auth_required", true);
		// Saved again so that the stored API carries auth_required when the dispatcher reads it.
		SaveServiceHelper.save(new DynamicObject[] { api });

		// Without a caller, the call fails with the unregistered-caller message.
		ApiResult r = call("auth", null, "{\"a\":1,\"b\":2}");
		assertFalse(r.getSuccess());
		assertTrue(r.getMessage(), r.getMessage().contains("未注册"));

		DynamicObject caller = BusinessDataServiceHelper.newDynamicObject("isc_apic_caller");
		caller.set("number", P + "caller");
		caller.set("name", P + "caller");
		SaveServiceHelper.save(new DynamicObject[] { caller });
		rows.add(caller.getLong("id"));
		// A registered caller with no permission row is still refused, this time with the
		// no-authorisation message.
		r = call("auth", P + "caller", "{\"a\":1,\"b\":2}");
		assertFalse(r.getSuccess());
		assertTrue(r.getMessage(), r.getMessage().contains("没有API授权"));

		// The permission ties this caller to this API of type isc_apic_script; after it is saved
		// the call passes and returns 1 + 2 = 3.
		DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("isc_apic_permission");
		perm.set("type", "isc_apic_script");
		perm.set("api", api.getLong("id"));
		perm.set("caller", caller.getLong("id"));
		SaveServiceHelper.save(new DynamicObject[] { perm });
		rows.add(perm.getLong("id"));
		r = call("auth", P + "caller", "{\"a\":1,\"b\":2}");
		assertTrue(r.getMessage(), r.getSuccess());
		assertEquals(3, ((Map<?, ?>) r.getData()).get("c"));
	}

	@Test
	public void badInputFailsAndIsLogged() throws Exception {
		long id = api("bad", "1", true).getLong("id");
		// "abc" is not an int for field a, so the call fails; with record_log on, the failure is
		// logged exactly once.
		ApiResult r = call("bad", "x", "{\"a\":\"abc\",\"b\":2}");
		assertFalse(r.getSuccess());
		assertTrue(r.getMessage(), r.getMessage().contains("字段（a）参数类型错误"));
		List<DataRow> log = TestHost.query("SELECT fstate FROM t_iscb_apic_log WHERE fapi = ?", id);
		assertEquals(1, log.size());
		// The single log row holds state F, trimmed before the comparison.
		assertEquals("F", String.valueOf(log.get(0).get("fstate")).trim());
	}
}
