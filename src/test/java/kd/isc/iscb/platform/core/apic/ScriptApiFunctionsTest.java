/*
 * Builds two resources for one script API and checks that a single request runs both: an API from
 * ScriptApiFixture, and a released manual service flow that computes y = x * 2. It then saves an
 * enabled isc_apic_script whose script reaches them by the aliases add and dbl, and dispatches one
 * request by its number. The ids of the two APIs are kept in static fields so cleanUp can remove
 * them after the test. cleanUp deletes the outer API's resource rows, then both APIs, then the
 * flow data held by SfFixture. The engine is started once before the test.
 */
package kd.isc.iscb.platform.core.apic;

import static kd.isc.iscb.platform.core.sf.SfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.api.ScriptApiDispatcher;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.sf.SfFixture;
import kd.isc.iscb.platform.core.task.ScriptApiFixture;

/** A script API whose script calls another API of its resources (invoke_api) and runs a flow of its resources (executeServiceFlow). */
public class ScriptApiFunctionsTest {
	/**
	 * P is the outer API's number, passed to the dispatcher below, and the prefix of the inner API
	 * and flow names.
	 */
	private static final String P = "ScriptApiFunctionsTest";
	private static long inner, outer;

	@BeforeClass
	public static void setUp() {
		TestHost.startEngine();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		// The outer API's resource rows share its fid and are removed before the API itself is
		// deleted through the fixture.
		TestHost.update("DELETE FROM t_iscb_apic_script_res WHERE fid = ?", outer);
		ScriptApiFixture.delete(outer, 0);
		ScriptApiFixture.delete(inner, 0);
		SfFixture.cleanUp();
	}

	@Test
	public void scriptCallsAnApiAndAFlowOfItsResources() throws Exception {
		// The inner API's id is later used both as a resource reference and to count its recorded
		// calls.
		inner = ScriptApiFixture.newScriptApi(P + "_add");
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		node(d, "calc", "Script", "script", "y = x * 2;");
		link(d, "start", "calc", null);
		long intType = simpleType("integer");
		// The flow is released under P_dbl with integer parameters x and y, so an input of 5 gives
		// an output of 10.
		release(P + "_dbl", "MANUAL", d, new long[0], new Object[] { "x", intType, true, false }, new Object[] { "y", intType, false, true });

		DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
		api.set("number", P);
		api.set("name", P);
		api.set("enable", "1");
		// Trace for a = 4: invoke_api(add, {a: 4, b: 1}) gives c = 5, the dbl flow gets x = 5 and
		// returns output y = 10, and the script copies that into y; add and dbl must match the
		// res_alias values set below.
		api.set("script_tag", "c = invoke_api(add, {a: a, b: 1}); r = executeServiceFlow(dbl, {x: c}, true); y = r.output.y;");
		api.getDynamicObjectCollection("inputs").addNew().set("input_field", "a");
		// get(0) is the row that addNew created on the line above.
		api.getDynamicObjectCollection("inputs").get(0).set("input_data_type", "int");
		for (String out : new String[] { "c", "y" }) {
			DynamicObject o = api.getDynamicObjectCollection("outputs").addNew();
			o.set("output_field", out);
			o.set("output_data_type", "int");
		}
		// Each entry gives the resource category (an entity name), the referenced id and the alias
		// the script uses.
		Object[][] res = { { "isc_apic_script", inner, "add" }, { "isc_service_flow", lastFlow(), "dbl" } };
		for (Object[] r : res) {
			DynamicObject e = api.getDynamicObjectCollection("resources").addNew();
			e.set("res_category", r[0]);
			e.set("res_ref", r[1]);
			e.set("res_alias", r[2]);
		}
		assertTrue(OperationServiceHelper.executeOperate("save", "isc_apic_script", new DynamicObject[] { api }, OperateOption.create()).isSuccess());
		// The id is read only after a successful save, for cleanUp.
		outer = api.getLong("id");

		// The only input is a = 4.
		ApiResult r = ScriptApiDispatcher.INSTANCE.handleRequest(P, null, DcFixture.map("a", 4));
		assertTrue(r.getMessage(), r.getSuccess());
		// Map equality ignores entry order, so only the keys c and y with values 5 and 10 must
		// match.
		assertEquals(DcFixture.map("c", 5, "y", 10), r.getData());
		// Exactly one recorded call shows that invoke_api reached the inner API once.
		assertEquals(1, ScriptApiFixture.calls(inner).size());
	}
}
