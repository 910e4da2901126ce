/*
 * Builds and saves, through the host's "save" operation, a script API whose script sets c from
 * inputs a and b, plus a timer trigger that calls it. The caller passes the API id returned by
 * newScriptApi to newApiTrigger, calls and delete, so newScriptApi runs first. Each builder
 * asserts that its save succeeded, so a rejected save stops the test at that point. delete removes
 * the API's log rows first, then the API's own tables, and the trigger row last.
 */
package kd.isc.iscb.platform.core.task;

import static org.junit.Assert.assertTrue;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/** An enabled, logged script API c = a + b (inputs a, b; output c) and a timer trigger calling it, as the UI saves them. */
public final class ScriptApiFixture {
	/**
	 * Holds static helpers only, so no instances are made.
	 */
	private ScriptApiFixture() {
	}

	public static long newScriptApi(String number) {
		DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
		api.set("number", number);
		api.set("name", number);
		api.set("enable", "1");
		api.set("record_log", true);
		api.set("script_tag", "c = a + b;");
		// Adds one input row per name, each typed int, so the script receives a and b as integers.
		for (String in : new String[] { "a", "b" }) {
			DynamicObject r = api.getDynamicObjectCollection("inputs").addNew();
			r.set("input_field", in);
			r.set("input_data_type", "int");
		}
		// Adds the single output row, then fetches it again at index 0 to set its type, which
		// relies on a new object's outputs being empty.
		api.getDynamicObjectCollection("outputs").addNew().set("output_field", "c");
		api.getDynamicObjectCollection("outputs").get(0).set("output_data_type", "int");
		assertTrue(OperationServiceHelper.executeOperate("save", "isc_apic_script", new DynamicObject[] { api }, OperateOption.create()).isSuccess());
		// The primary key is read after the save and converted by D.l, so the value returned is
		// the one the save assigned.
		return D.l(api.getPkValue());
	}

	/** An isc_call_api_by_timer row whose format script calls the API with (a, b). */
	public static long newApiTrigger(String number, long apiId, String apiNumber, int a, int b) {
		DynamicObject t = BusinessDataServiceHelper.newDynamicObject("isc_call_api_by_timer");
		t.set("number", number);
		t.set("name", number);
		t.set("enable", true);
		t.set("api_type", "isc_apic_script");
		t.set("api_id", apiId);
		// The format script is the API number called with the two literals: number "api1" with a =
		// 1 and b = 2 gives "api1(1, 2)".
		t.set("format_script", apiNumber + "(" + a + ", " + b + ")");
		assertTrue(OperationServiceHelper.executeOperate("save", "isc_call_api_by_timer", new DynamicObject[] { t }, OperateOption.create()).isSuccess());
		return D.l(t.getPkValue());
	}

	/** The API's call log rows (state, result), oldest first. */
	public static List<DataRow> calls(long apiId) throws Exception {
		// Ordering by start time puts the earliest call first, so a caller can index the rows in
		// call order.
		return TestHost.query("SELECT fstate, fresult, fresult_tag, fparams_tag FROM t_iscb_apic_log WHERE fapi = ? ORDER BY fstart_time", apiId);
	}

	/**
	 * Every delete is keyed by an id the builders returned: log rows by fapi, the API tables and
	 * the trigger table by fid.
	 */
	public static void delete(long apiId, long triggerId) throws Exception {
		TestHost.update("DELETE FROM t_iscb_apic_log WHERE fapi = ?", apiId);
		for (String t : new String[] { "t_iscb_apic_script_in", "t_iscb_apic_script_out", "t_iscb_apic_script_l", "t_iscb_apic_script" }) {
			TestHost.update("DELETE FROM " + t + " WHERE fid = ?", apiId);
		}
		TestHost.update("DELETE FROM t_isc_call_api_by_timer WHERE fid = ?", triggerId);
	}
}
