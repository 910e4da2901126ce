/*
 * Saves one micro-service API through the save operation, reloads it, and builds and saves its
 * open API. The tests then read the PDF document and the open API's body and response rows. setUp
 * runs once, so both tests share the record. tearDown finds the open API by its prefixed number,
 * deletes its body, response and main rows, and then the API's own rows.
 */
package kd.isc.iscb.platform.core.connector.apic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.api.ApiClassify;
import kd.isc.iscb.platform.core.api.openapi.OpenApi;
import kd.isc.iscb.platform.core.connector.apic.doc.ExportDocForMicroServiceAPI;
import kd.isc.iscb.util.db.DataRow;

/** A micro-service API (isc_apic_mservice) published as version 2: its PDF document and its open-API parameter trees. */
public class MicroServiceApiDocTest {
	private static final String NUM = "MicroServiceApiDocTest_hello";
	private static DynamicObject api;

	@BeforeClass
	public static void setUp() {
		TestHost.boot();
		api = BusinessDataServiceHelper.newDynamicObject("isc_apic_mservice");
		api.set("number", NUM);
		api.set("name", "HelloService");
		api.set("enable", "1");
		// Version 2 is the case the level test is about.
		api.set("openapi_version", "2");
		api.set("remark", "Greets the caller");
		api.set("service_type", "bos");
		api.set("service_name", "EchoService");
		api.set("method", "hello");
		DynamicObject in = api.getDynamicObjectCollection("inputs").addNew();
		in.set("input_field", "who");
		in.set("input_data_type", "string");
		DynamicObject out = api.getDynamicObjectCollection("outputs").addNew();
		out.set("output_field", "greeting");
		out.set("output_data_type", "string");
		// Saved through the save operation, not a plain save. A failed result stops the class
		// during setup.
		assertTrue(OperationServiceHelper.executeOperate("save", "isc_apic_mservice", new DynamicObject[] { api }, OperateOption.create()).isSuccess());
		api = BusinessDataServiceHelper.loadSingle(api.getPkValue(), "isc_apic_mservice");
		// Built from the reloaded record. It writes the t_openapi_customapi rows that tearDown and
		// the level test look up.
		new OpenApi(api).buildOpenApiAndSave();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// The open API number is the entity's classify prefix followed by NUM.
		for (DataRow r : TestHost.query("SELECT fid FROM t_openapi_customapi WHERE fnumber = ?", ApiClassify.getPrefix("isc_apic_mservice") + NUM)) {
			for (String t : new String[] { "t_openapi_customapi_body", "t_openapi_customapi_resp", "t_openapi_customapi" }) {
				TestHost.update("DELETE FROM " + t + " WHERE fid = ?", r.get("fid"));
			}
		}
		for (String t : new String[] { "_in", "_out", "_l", "" }) {
			TestHost.update("DELETE FROM t_iscb_apic_mservice" + t + " WHERE fid = ?", api.getLong("id"));
		}
	}

	@Test
	public void pdfNamesTheServiceAndItsRemark() throws Exception {
		String text = DocText.pdf(ExportDocForMicroServiceAPI.generateDoc(api));
		for (String s : new String[] { "HelloService", "EchoService", "Greets the caller", "who", "greeting" }) {
			assertTrue(s + " in\n" + text, text.contains(s));
		}
	}

	@Test
	public void version2RequestTreeStartsAtLevelOneLikeTheResponseTree() throws Exception {
		// Joining body and response on the same id gives one row per body and response pair; one
		// input and one output give exactly one row.
		List<DataRow> rows = TestHost.query("SELECT b.fbody_level, r.fresp_level FROM t_openapi_customapi c JOIN t_openapi_customapi_body b ON b.fid = c.fid"
				+ " JOIN t_openapi_customapi_resp r ON r.fid = c.fid WHERE c.fnumber = ?", ApiClassify.getPrefix("isc_apic_mservice") + NUM);
		assertEquals(1, rows.size());
		// Both levels are compared as the string "1", the top level for the request tree and for
		// the response tree.
		assertEquals("1", rows.get(0).get("fbody_level"));
		assertEquals("1", rows.get(0).get("fresp_level"));
	}
}
