/*
 * Publishes the data-copy APIs and calls them through the gateway with Launcher.api, each test on
 * its own DcFixture self link with a scheme. The static helpers publish, unpublish, id and
 * logState save and publish an API, remove it, find its id by number and read its single log
 * state; IntegrateObjectApiTest reuses them. Each test sets entity and api so tearDown can
 * unpublish what it created, then closes the fixture. Results are checked on the gateway answer,
 * on the fixture's target rows and on the log state.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.api.openapi.OpenApi;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.db.DataRow;

/** 1.A: the data-copy APIs (isc_apic_by_dc_schema, isc_apic_by_dc_trigger) published (v1) and called through the gateway. */
public class DataCopyApiTest {
	private DcFixture fx;
	private String entity;
	private long api;

	/** Saves an enabled API of the entity with the fields, publishes it and gives its gateway path. */
	static String publish(String entity, String number, Object... kv) {
		// number, name, enable and record_log are set first, so a key in kv can override them.
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		o.set("number", number);
		o.set("name", number);
		o.set("enable", "1");
		o.set("record_log", true);
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		CommonUtil.check(OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] { o }, OperateOption.create()));
		// Builds the open API from the object reloaded by its key, so it sees the values as
		// stored.
		new OpenApi(BusinessDataServiceHelper.loadSingle(o.getPkValue(), entity)).buildOpenApiAndSave();
		// openapi_version "2" gives "/kapi/v2/iscb/route/", any other value or none gives
		// "/kapi/app/iscb/"; the entity's prefix and the number follow. schemaApiPushesRows looks
		// up the custom API of a schema API as "dc_" plus the number.
		return ("2".equals(o.get("openapi_version")) ? "/kapi/v2/iscb/route/" : "/kapi/app/iscb/") + ApiClassify.getPrefix(entity) + number;
	}

	/** Removes the API row (with its name rows), its log rows and its open_apiservice row. */
	static void unpublish(String entity, String number, long id) throws Exception {
		// The table is the entity's alias; its name rows live in the same name with "_l".
		String table = kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getAlias();
		TestHost.update("DELETE FROM t_iscb_apic_log WHERE fapi = ?", id);
		// Both the open API service row and the custom API rows are keyed by the prefixed number,
		// as publish builds it.
		TestHost.update("DELETE FROM t_open_apiservice WHERE fnumber = ?", ApiClassify.getPrefix(entity) + number);
		for (DataRow r : TestHost.query("SELECT fid FROM t_openapi_customapi WHERE fnumber = ?", ApiClassify.getPrefix(entity) + number)) {
			// Body and response rows of each custom API go before its main row.
			for (String t : new String[] { "t_openapi_customapi_body", "t_openapi_customapi_resp", "t_openapi_customapi" }) {
				TestHost.update("DELETE FROM " + t + " WHERE fid = ?", r.get("fid"));
			}
		}
		TestHost.update("DELETE FROM " + table + "_l WHERE fid = ?", id);
		TestHost.update("DELETE FROM " + table + " WHERE fid = ?", id);
	}

	static long id(String entity, String number) throws Exception {
		String table = kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getAlias();
		// Takes the first row for the number; no row throws, so it is called only after a publish.
		return ((Number) TestHost.query("SELECT fid FROM " + table + " WHERE fnumber = ?", number).get(0).get("fid")).longValue();
	}

	/**
	 * Asserts exactly one log row for the API and gives its state trimmed, ready to compare with
	 * "S" or "F".
	 */
	static String logState(long api) throws Exception {
		List<DataRow> log = TestHost.query("SELECT fstate FROM t_iscb_apic_log WHERE fapi = ?", api);
		assertEquals(1, log.size());
		return String.valueOf(log.get(0).get("fstate")).trim();
	}

	@After
	public void tearDown() throws Exception {
		// api stays 0 when a run stops before the id is read.
		if (api != 0) {
			unpublish(entity, fx.p + "_api", api);
		}
		fx.close();
	}

	/** A PUSH schema API, published as version 2 (body: data with the source fields), writes data.data through the scheme and answers per row. */
	@Test
	@SuppressWarnings("unchecked")
	public void schemaApiPushesRows() throws Exception {
		fx = new DcFixture("DcApiSchema", "self");
		fx.scheme("fqty", "BreakOnError");
		entity = "isc_apic_by_dc_schema";
		// Version 2 switches publish to the "/kapi/v2/iscb/route/" path.
		String path = publish(entity, fx.p + "_api", "schema", fx.schema, "type", "PUSH", "openapi_version", "2");
		api = id(entity, fx.p + "_api");
		List<String> body = new java.util.ArrayList<String>();
		// The published request body, in fseq order: data first, then the source fields fid, fname
		// and fqty.
		for (DataRow b : TestHost.query("SELECT b.fparamname FROM t_openapi_customapi_body b JOIN t_openapi_customapi c ON b.fid = c.fid WHERE c.fnumber = ? ORDER BY b.fseq",
				"dc_" + fx.p + "_api")) {
			body.add(String.valueOf(b.get("fparamname")));
		}
		assertEquals(Arrays.asList("data", "fid", "fname", "fqty"), body);
		// Two rows pushed in data.data; the "caller" query parameter rides on the path.
		ApiResult r = Launcher.api(path + "?caller=t", "{\"data\":[{\"fid\":1,\"fname\":\"a\",\"fqty\":3},{\"fid\":2,\"fname\":\"b\",\"fqty\":4}]}");
		assertTrue(r.getMessage(), r.getSuccess());
		// The fixture gives target rows as "fid:fname:fqty", so {fid 1, fname a, fqty 3} becomes
		// "1:a:3".
		assertEquals(Arrays.asList("1:a:3", "2:b:4"), fx.target());
		List<Map<String, Object>> rows = (List<Map<String, Object>>) r.getData();
		// The second row is new in the target, so it is answered as an INSERT.
		assertEquals("INSERT", rows.get(1).get("type"));
		assertEquals("S", logState(api));
	}

	/** A synchronous EXECUTE trigger API runs the trigger's copy at once and answers with the execution. */
	@Test
	public void triggerApiExecutesSynchronously() throws Exception {
		fx = new DcFixture("DcApiTrigger", "self");
		fx.scheme("fqty", "BreakOnError");
		// The source rows exist before the call; the EXECUTE API copies these and not its request
		// body.
		fx.insertSource(new Object[] { 1L, "a", 1 }, new Object[] { 2L, "b", 2 });
		entity = "isc_apic_by_dc_trigger";
		String path = publish(entity, fx.p + "_api", "trigger", fx.trigger, "data_copy", fx.schema, "execution_type", "EXECUTE", "syn", true);
		api = id(entity, fx.p + "_api");
		// The body is "{}", as the copy reads the source rows.
		ApiResult r = Launcher.api(path, "{}");
		assertTrue(r.getMessage(), r.getSuccess());
		Map<?, ?> out = (Map<?, ?>) r.getData();
		assertEquals(String.valueOf(out), Boolean.TRUE, out.get("success"));
		// total_count 2 counts the two source rows copied.
		assertEquals(2, out.get("total_count"));
		assertEquals(Arrays.asList("1:a:1", "2:b:2"), fx.target());
		assertEquals("S", logState(api));
	}

	/** With check_param_type the schema API checks each pushed row against the source fields: a bad value is refused and logged. */
	@Test
	public void schemaApiChecksParamTypes() throws Exception {
		fx = new DcFixture("DcApiCheck", "self");
		fx.scheme("fqty", "BreakOnError");
		entity = "isc_apic_by_dc_schema";
		// check_param_type is on, so each pushed row is checked against the source field types.
		String path = publish(entity, fx.p + "_api", "schema", fx.schema, "type", "PUSH", "check_param_type", true);
		api = id(entity, fx.p + "_api");
		// fid is "abc" where the source field takes a number, so the call must fail, name fid in
		// its message, write no target row and log "F".
		ApiResult r = Launcher.api(path, "{\"data\":[{\"fid\":\"abc\",\"fname\":\"a\",\"fqty\":3}]}");
		assertTrue(String.valueOf(r.getData()), !r.getSuccess());
		assertTrue(r.getMessage(), r.getMessage().contains("fid"));
		assertEquals(java.util.Collections.emptyList(), fx.target());
		assertEquals("F", logState(api));
	}

	/** An asynchronous PUSH trigger API starts an execution of the pushed rows and answers with its id; the job engine runs it. */
	@Test
	public void triggerApiPushesAsynchronously() throws Exception {
		// The asynchronous execution runs as a job, so the engine must be started.
		TestHost.startEngine();
		fx = new DcFixture("DcApiPush", "self");
		fx.scheme("fqty", "BreakOnError");
		entity = "isc_apic_by_dc_trigger";
		String path = publish(entity, fx.p + "_api", "trigger", fx.trigger, "data_copy", fx.schema, "execution_type", "PUSH", "syn", false);
		api = id(entity, fx.p + "_api");
		ApiResult r = Launcher.api(path, "{\"data\":[{\"fid\":5,\"fname\":\"e\",\"fqty\":50}]}");
		assertTrue(r.getMessage(), r.getSuccess());
		// The answer's data is the execution id, used to wait for the execution to end.
		DataRow exe = fx.waitForExecution(r.getData());
		assertEquals("S", String.valueOf(exe.get("fstate")).trim());
		assertEquals(Arrays.asList("5:e:50"), fx.target());
	}
}
