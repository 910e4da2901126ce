/*
 * Creates a value-conversion rule and an API bound to it, then renders that API both as a PDF and
 * as Word XML. It checks that both texts carry the API name and the words "value" and "data", and
 * that the XML also names the API by its number with a "vc_" prefix. The rule must be saved first,
 * because the API row stores the rule's id. The two ids are kept in fields so tearDown can remove
 * the rows afterwards.
 */
package kd.isc.iscb.platform.core.connector.apic;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.connector.apic.doc.ExportDocForVCAPI;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportVCApiToXml;

/** Documents of a value-conversion API: input value, output data, PDF and Word XML. */
public class VcApiDocTest {
	/**
	 * Both ids are set only after their saves succeed; until then they hold 0, and tearDown runs
	 * its deletes with 0.
	 */
	private long rule, api;

	@After
	public void tearDown() throws Exception {
		// The language (_l) rows go before their base rows, and the API rows go before the rule
		// they refer to.
		TestHost.update("DELETE FROM t_iscb_apic_by_vc_l WHERE fid = ?", api);
		TestHost.update("DELETE FROM t_iscb_apic_by_vc WHERE fid = ?", api);
		TestHost.update("DELETE FROM t_isc_value_conver_rule_l WHERE fid = ?", rule);
		TestHost.update("DELETE FROM t_isc_value_conver_rule WHERE fid = ?", rule);
	}

	@Test
	public void vcApiDocuments() throws Exception {
		TestHost.boot();
		DynamicObject r = BusinessDataServiceHelper.newDynamicObject("isc_value_conver_rule");
		r.set("number", "VcApiDocTest_rule");
		r.set("name", "VcApiDocTest_rule");
		SaveServiceHelper.save(new DynamicObject[] { r });
		rule = r.getLong("id");
		DynamicObject a = BusinessDataServiceHelper.newDynamicObject("isc_apic_by_vc");
		a.set("number", "VcApiDocTest");
		a.set("name", "DocOfVcApi");
		a.set("value_conver_rule", rule);
		SaveServiceHelper.save(new DynamicObject[] { a });
		api = a.getLong("id");
		// The API is reloaded by id, so the exporters get the object as stored and not the one
		// built in memory.
		a = BusinessDataServiceHelper.loadSingle(api, "isc_apic_by_vc");
		String pdf = DocText.pdf(ExportDocForVCAPI.generateDoc(a));
		String xml = DocText.xml(new ExportVCApiToXml(a).exportFile());
		for (String s : new String[] { "DocOfVcApi", "value", "data" }) {
			assertTrue(s + " in\n" + pdf, pdf.contains(s));
			// In the XML the word must be the whole text of an element, so a longer text that
			// merely contains it does not pass.
			assertTrue(s + " in\n" + xml, xml.contains(">" + s + "<"));
		}
		assertTrue(xml, xml.contains("vc_VcApiDocTest"));
	}
}
