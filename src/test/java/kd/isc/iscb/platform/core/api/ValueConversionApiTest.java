/*
 * Publishes a value-conversion API over a table rule and calls it through the gateway: once with a
 * value the table maps and once with a value it lacks. Records are saved through Launcher.save and
 * remembered. tearDown then unpublishes the API and deletes the rule, data source and link in
 * reverse order.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.util.CommonUtil;

/** 1.A: a value-conversion API (isc_apic_by_vc) published (v1) and called through the gateway. */
public class ValueConversionApiTest {
	private static final String P = "ValueConversionApiTest";
	private final List<Object[]> created = new ArrayList<Object[]>();
	/**
	 * Zero until the API is published; kept for tearDown.
	 */
	private long api;

	private long save(String entity, String json) {
		OperationResult r = Launcher.save(entity, JSON.parseObject(json));
		CommonUtil.check(r);
		long id = (Long) r.getSuccessPkIds().get(0);
		created.add(new Object[] { entity, id });
		return id;
	}

	@After
	public void tearDown() throws Exception {
		DataCopyApiTest.unpublish("isc_apic_by_vc", P, api);
		for (int i = created.size() - 1; i >= 0; i--) {
			DeleteServiceHelper.delete((String) created.get(i)[0], new QFilter[] { new QFilter("id", "=", created.get(i)[1]) });
		}
	}

	@Test
	public void vcApiConvertsTheValue() throws Exception {
		TestHost.boot();
		long link = save("isc_database_link", "{number:'" + P + "_link', name:'l', database_type:'self', state:'S'}");
		long ds = save("isc_data_source", "{number:'" + P + "_ds', name:'d', dblink:" + link + "}");
		// The Java escape leaves \n in the JSON, which parses it as a newline, so the table has
		// the lines A:apple; and B:pear;. Source and target are the same data source.
		long rule = save("isc_value_conver_rule", "{number:'" + P + "_rule', name:'r', rule_type:'tlb', tlb_tag:'A:apple;\\nB:pear;'"
				+ ", source_data_source:" + ds + ", target_data_source:" + ds + "}");
		String path = DataCopyApiTest.publish("isc_apic_by_vc", P, "value_conver_rule", rule);
		api = DataCopyApiTest.id("isc_apic_by_vc", P);

		ApiResult r = Launcher.api(path + "?caller=t", "{\"value\":\"B\"}");
		assertTrue(r.getMessage(), r.getSuccess());
		// B maps to pear.
		assertEquals("pear", r.getData());
		assertEquals("S", DataCopyApiTest.logState(api));

		// C is not in the table, so the call fails and its message names the value.
		r = Launcher.api(path, "{\"value\":\"C\"}");
		assertFalse(r.getSuccess());
		assertTrue(r.getMessage(), r.getMessage().contains("C"));
	}
}
