/*
 * Routes message data through MQ triggers of a script API by calling TaskUtil.invokeApi directly,
 * without sending a message. The run boots the host, creates the API with
 * ScriptApiPublishTest.newScriptApi, an MQ server, a subscriber on it and two triggers on that
 * subscriber, one enabled and one disabled. One message's data must give one result, "42", and one
 * successful log row, which shows that only the enabled trigger ran; a subscriber id with no
 * triggers must give an empty list. tearDown deletes the rows by the ids kept in the fields.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.dc.mq.TaskUtil;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.db.DataRow;

/**
 * 1.C: an MQ trigger of a script API (isc_call_api_by_mq): the data of a message received by the subscriber is routed to
 * the API through the trigger's format script, as the received-message task routes it once its licence check has passed.
 */
public class ApiMqTriggerTest {
	private static final String P = "ApiMqTriggerTest";
	private long server, sub, api, trigger, disabled;

	/**
	 * kv holds alternating String keys and values; an odd length throws when the last key has no
	 * value. The id is read after the save operation has passed CommonUtil.check.
	 */
	private static long save(String entity, Object... kv) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		CommonUtil.check(OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] { o }, OperateOption.create()));
		return o.getLong("id");
	}

	@After
	public void tearDown() throws Exception {
		// Both triggers go in one statement, the enabled and the disabled one.
		TestHost.update("DELETE FROM t_isc_capi_by_mq WHERE fid IN (?, ?)", trigger, disabled);
		TestHost.update("DELETE FROM t_iscb_mq_subscriber_l WHERE fid = ?", sub);
		TestHost.update("DELETE FROM t_iscb_mq_subscriber WHERE fid = ?", sub);
		TestHost.update("DELETE FROM t_iscb_mq_server_l WHERE fid = ?", server);
		TestHost.update("DELETE FROM t_iscb_mq_server WHERE fid = ?", server);
		TestHost.update("DELETE FROM t_iscb_apic_log WHERE fapi = ?", api);
		for (String t : new String[] { "_in", "_out", "_l", "" }) {
			TestHost.update("DELETE FROM t_iscb_apic_script" + t + " WHERE fid = ?", api);
		}
	}

	@Test
	public void messageDataCallsTheEnabledApiTriggersOfTheSubscriber() throws Exception {
		TestHost.boot();
		// The API number ends in _add; both triggers' format scripts call it by that name.
		api = ScriptApiPublishTest.newScriptApi(P + "_add", "1", true, "1").getLong("id");
		server = save("isc_mq_server", "number", P, "name", P, "type", "InternalRabbit", "enable", true);
		// The subscriber's group is the server saved just before, so the server must exist first.
		sub = save("isc_mq_subscriber", "number", "iscbtest." + P, "name", P, "group", server, "enable", true, "charset", "UTF-8");
		// The format script passes the message's x and y to the API: for x = 20 and y = 22 the
		// result must be 42.
		trigger = save("isc_call_api_by_mq", "number", P, "api_type", "isc_apic_script", "api", api, "subscriber", sub, "enable", true,
				"format_script_tag", "return " + P + "_add($data.x, $data.y);");
		// Same subscriber, but disabled: if it ran, the result list would hold a second entry,
		// from the call with 0 and 0.
		disabled = save("isc_call_api_by_mq", "number", P + "_off", "api_type", "isc_apic_script", "api", api, "subscriber", sub, "enable", false,
				"format_script_tag", "return " + P + "_add(0, 0);");

		// invokeApi takes the subscriber id and the message data and gives one result per trigger
		// it ran.
		List<Object> r = TaskUtil.invokeApi(sub, DcFixture.map("x", 20, "y", 22));
		assertEquals(1, r.size());
		assertEquals("42", String.valueOf(r.get(0)));
		List<DataRow> log = TestHost.query("SELECT fstate FROM t_iscb_apic_log WHERE fapi = ?", api);
		assertEquals(1, log.size());
		assertEquals("S", String.valueOf(log.get(0).get("fstate")).trim());
		// The id just after the subscriber's is expected to have no triggers, so nothing runs and
		// nothing is logged.
		assertEquals(Collections.emptyList(), TaskUtil.invokeApi(sub + 1, DcFixture.map("x", 1, "y", 1)));
	}
}
