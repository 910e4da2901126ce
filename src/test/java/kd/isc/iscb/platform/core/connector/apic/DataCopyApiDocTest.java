/*
 * Builds a data-copy fixture on the self link, then saves a PUSH API on its trigger and a PULL API
 * on its scheme. Each API is exported to PDF and to Word XML, and the text is checked for its
 * name, field names and types. The two API records are made once for the class; tearDown deletes
 * them by their ApiDocDc_ numbers before closing the fixture.
 */
package kd.isc.iscb.platform.core.connector.apic;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.connector.apic.doc.ExportDocForDataCopySchemaAPI;
import kd.isc.iscb.platform.core.connector.apic.doc.ExportDocForDataCopyTriggerAPI;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportSchemaApiToXml;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportTriggerApiToXml;
import kd.isc.iscb.platform.core.dc.DcFixture;

/** Documents of the APIs on a data-copy scheme (pull) and on its trigger (push): PDF and Word XML. */
public class DataCopyApiDocTest {
	private static DcFixture fx;
	private static DynamicObject triggerApi, schemaApi;

	@BeforeClass
	public static void setUp() throws Exception {
		fx = new DcFixture("ApiDocDc", "self");
		fx.scheme("fqty", "BreakOnError");
		// Both API records refer to the fixture's trigger or schema id; each is read back after
		// saving.
		triggerApi = save("isc_apic_by_dc_trigger", "execution_type", "PUSH", "trigger", fx.trigger, "data_copy", fx.schema);
		schemaApi = save("isc_apic_by_dc_schema", "type", "PULL", "schema", fx.schema);
	}

	/**
	 * kv holds field names and values in pairs, read two at a time, so it must have even length.
	 * For example, type, PULL, schema, id sets type and then schema. The record is reloaded after
	 * saving so the exporters get it as stored.
	 */
	private static DynamicObject save(String entity, Object... kv) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		o.set("number", "ApiDocDc_" + entity);
		o.set("name", "DocOf_" + entity);
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { o });
		return BusinessDataServiceHelper.loadSingle(o.getPkValue(), entity);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		for (String t : new String[] { "t_iscb_apic_by_dc_trigger", "t_iscb_apic_by_dc_schema" }) {
			// Language rows go first, selected through the main rows' ids, and the main rows are
			// deleted after them.
			TestHost.update("DELETE FROM " + t + "_l WHERE fid IN (SELECT fid FROM " + t + " WHERE fnumber LIKE 'ApiDocDc_%')");
			TestHost.update("DELETE FROM " + t + " WHERE fnumber LIKE 'ApiDocDc_%'");
		}
		// The fixture is closed last, after the API rows that refer to it are gone.
		fx.close();
	}

	private static void assertHas(String doc, String... parts) {
		for (String s : parts) {
			assertTrue(s + " in\n" + doc, doc.contains(s));
		}
	}

	@Test
	public void triggerPushApiDocuments() throws Exception {
		// The PDF text must carry the API name, the field names and a column type.
		assertHas(DocText.pdf(ExportDocForDataCopyTriggerAPI.generateDoc(triggerApi)), "DocOf_isc_apic_by_dc_trigger", "fid", "fname", "fqty", "varchar(50)");
		// Names wrapped in > and < match whole element text only. The quoted "fname" must also
		// appear in the document.
		assertHas(DocText.xml(new ExportTriggerApiToXml(triggerApi).exportFile()), ">DocOf_isc_apic_by_dc_trigger<", "ApiDocDc_isc_apic_by_dc_trigger",
				">fname<", ">varchar(50)<", ">fqty<", "\"fname\"");
	}

	@Test
	public void schemaPullApiDocuments() throws Exception {
		assertHas(DocText.pdf(ExportDocForDataCopySchemaAPI.generateDoc(schemaApi)), "DocOf_isc_apic_by_dc_schema", "fid", "fname", "fqty");
		String xml = DocText.xml(new ExportSchemaApiToXml(schemaApi).exportFile());
		// the output table lists the target fields
		assertHas(xml.substring(xml.indexOf(">输出<")), ">fid<", ">fname<", ">fqty<", ">bigint<");
	}
}
