/*
 * Publishes integration-object APIs on metadata of a DcFixture self link and calls them through
 * the gateway with Launcher.api, reusing DataCopyApiTest's publish, id, unpublish and logState.
 * The save run publishes on the fixture's target table meta, then adds three inputs with fid as
 * judge key, and pushes one row that updates an existing fid and one that inserts. The query run
 * builds an ENTITY meta on the host entity isc_apic_caller, saves two caller records, and
 * publishes a QUERY API with one output and a filter bound to a request parameter. tearDown
 * removes the API with its extra child rows, the callers, the meta and the fixture.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.DcFixture;

/** 1.A: integration-object APIs (isc_apic_by_meta_schema) on a TABLE meta of a self link, published (v1) and called through the gateway. */
public class IntegrateObjectApiTest {
	private static final String E = "isc_apic_by_meta_schema";
	private DcFixture fx;
	private long api, meta;
	/**
	 * Ids of the caller records saved by the query run, deleted one by one in tearDown.
	 */
	private final List<Long> callers = new java.util.ArrayList<Long>();

	@Before
	public void setUp() throws Exception {
		fx = new DcFixture("MetaApi", "self");
	}

	@After
	public void tearDown() throws Exception {
		if (api != 0) {
			DataCopyApiTest.unpublish(E, fx.p + "_api", api);
			// The meta API's own child tables with the suffixes _in, _out and _f, beyond the rows
			// unpublish removes.
			for (String t : new String[] { "_in", "_out", "_f" }) {
				TestHost.update("DELETE FROM t_iscb_apic_by_meta_data" + t + " WHERE fid = ?", api);
			}
		}
		for (long c : callers) {
			TestHost.update("DELETE FROM t_iscb_apic_caller WHERE fid = ?", c);
		}
		if (meta != 0) {
			kd.bos.servicehelper.operation.DeleteServiceHelper.delete("isc_metadata_schema", new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("id", "=", meta) });
		}
		fx.close();
	}

	/**
	 * Publishes first, then reloads the saved API to add its inputs and saves it again.
	 */
	private String publish(String operation) throws Exception {
		String path = DataCopyApiTest.publish(E, fx.p + "_api", "metadata", fx.tarMeta, "operation", operation);
		api = DataCopyApiTest.id(E, fx.p + "_api");
		DynamicObject o = BusinessDataServiceHelper.loadSingle(api, E);
		for (String f : new String[] { "fid", "fname", "fqty" }) {
			DynamicObject in = o.getDynamicObjectCollection("inputs").addNew();
			in.set("input_field", f);
			// fname is a string, fid and fqty are long, and only fid is the judge key that picks
			// update or insert.
			in.set("input_data_type", f.equals("fname") ? "string" : "long");
			in.set("input_is_judge_key", f.equals("fid"));
		}
		SaveServiceHelper.save(new DynamicObject[] { o });
		return path;
	}

	/** A save API writes each row of data.data into the table (insert, or update by the judge key) and answers per row. */
	@Test
	@SuppressWarnings("unchecked")
	public void saveApiWritesRowsByJudgeKey() throws Exception {
		// The existing row with fid 1 makes the first pushed row an UPDATE; fid 2 has no row, so
		// it is an INSERT.
		TestHost.update("INSERT INTO " + fx.tar + " (fid, fname, fqty) VALUES (1, 'old', 0)");
		ApiResult r = Launcher.api(publish("save"), "{\"data\":[{\"fid\":1,\"fname\":\"a\",\"fqty\":1},{\"fid\":2,\"fname\":\"b\",\"fqty\":2}]}");
		assertTrue(r.getMessage(), r.getSuccess());
		// Row 1 now holds the pushed values "a" and 1 in place of "old" and 0.
		assertEquals(Arrays.asList("1:a:1", "2:b:2"), fx.target());
		List<Map<String, Object>> rows = (List<Map<String, Object>>) r.getData();
		assertEquals(2, rows.size());
		assertEquals("UPDATE", rows.get(0).get("type"));
		assertEquals("INSERT", rows.get(1).get("type"));
		assertEquals("S", DataCopyApiTest.logState(api));
	}

	/** A QUERY API with a filter on a request parameter reads the matching records of an ENTITY meta (host entity isc_apic_caller). */
	@Test
	@SuppressWarnings("unchecked")
	public void queryApiReadsTheFilteredRecords() throws Exception {
		DynamicObject m = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
		// The ENTITY meta points at isc_apic_caller and sits in the fixture's data source group.
		for (Map.Entry<String, Object> e : DcFixture.map("number", fx.p + "_caller", "name", fx.p, "full_name", "isc_apic_caller", "type", "ENTITY",
				"group", fx.ds).entrySet()) {
			m.set(e.getKey(), e.getValue());
		}
		// Declares the string properties number and name, which the filter and the output use.
		for (String f : new String[] { "number", "name" }) {
			DynamicObject r = m.getDynamicObjectCollection("prop_entryentity").addNew();
			r.set("prop_name", f);
			r.set("data_type", "string");
		}
		SaveServiceHelper.save(new DynamicObject[] { m });
		meta = m.getLong("id");
		// Two caller records, P_a named "caller a" and P_b named "caller b".
		for (String n : new String[] { "a", "b" }) {
			DynamicObject c = BusinessDataServiceHelper.newDynamicObject("isc_apic_caller");
			c.set("number", fx.p + "_" + n);
			c.set("name", "caller " + n);
			SaveServiceHelper.save(new DynamicObject[] { c });
			callers.add(c.getLong("id"));
		}
		String path = DataCopyApiTest.publish(E, fx.p + "_api", "metadata", meta, "operation", "QUERY");
		api = DataCopyApiTest.id(E, fx.p + "_api");
		DynamicObject o = BusinessDataServiceHelper.loadSingle(api, E);
		DynamicObject out = o.getDynamicObjectCollection("outputs").addNew();
		out.set("output_field", "name");
		out.set("output_data_type", "string");
		// Filter number = the value of the request parameter num.
		DynamicObject f = o.getDynamicObjectCollection("filter_entries").addNew();
		f.set("filter_column", "number");
		f.set("filter_compare", "=");
		f.set("filter_value_var", "num");
		SaveServiceHelper.save(new DynamicObject[] { o });

		// num is P_b, so only caller b matches: one row, name "caller b".
		ApiResult r = Launcher.api(path, "{\"num\":\"" + fx.p + "_b\"}");
		assertTrue(r.getMessage(), r.getSuccess());
		List<Map<String, Object>> rows = (List<Map<String, Object>>) r.getData();
		assertEquals(1, rows.size());
		assertEquals("caller b", rows.get(0).get("name"));
	}
}
