/*
 * Saves a script API with a required input qty, an optional input price and an output total. It
 * then checks that both the PDF and the Word XML exports name the API, its path and every field.
 * setUp runs once for the class; tearDown removes the input, output, language and main rows by the
 * API id.
 */
package kd.isc.iscb.platform.core.connector.apic;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportScriptApiToXml;
import kd.isc.iscb.platform.core.connector.apic.doc.external.ExportExternalApiDocUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.external.Pdf;

/** The document of a script API: PDF (ExportExternalApiDocUtil) and Word XML (xml/scriptAndExternalTemplete.xml). */
public class ScriptApiDocTest {
	private static final String NUM = "ScriptApiDocTest_sum";
	private static DynamicObject api;

	@BeforeClass
	public static void setUp() {
		TestHost.boot();
		api = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
		api.set("number", NUM);
		api.set("name", "SumApi");
		api.set("enable", "1");
		api.set("openapi_version", "1");
		api.set("script_tag", "total = qty * price;");
		// Each row is name, type and description.
		String[][] in = { { "qty", "int", "the quantity" }, { "price", "decimal", "unit price" } };
		for (String[] f : in) {
			DynamicObject r = api.getDynamicObjectCollection("inputs").addNew();
			r.set("input_field", f[0]);
			r.set("input_data_type", f[1]);
			r.set("input_description", f[2]);
			// Only qty is marked required, which the Word XML check below relies on.
			r.set("required", f[0].equals("qty"));
		}
		DynamicObject out = api.getDynamicObjectCollection("outputs").addNew();
		out.set("output_field", "total");
		out.set("output_data_type", "decimal");
		out.set("output_description", "the total");
		// A failed save result stops the class during setup.
		assertTrue(OperationServiceHelper.executeOperate("save", "isc_apic_script", new DynamicObject[] { api }, OperateOption.create()).isSuccess());
		api = BusinessDataServiceHelper.loadSingle(api.getPkValue(), "isc_apic_script");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		for (String t : new String[] { "_in", "_out", "_l", "" }) {
			TestHost.update("DELETE FROM t_iscb_apic_script" + t + " WHERE fid = ?", api.getLong("id"));
		}
	}

	@Test
	public void pdfNamesTheApiItsInputsAndOutputs() throws Exception {
		// This PDF export takes the id, not the record, and returns a Pdf whose path DocText reads
		// and then deletes.
		Pdf pdf = ExportExternalApiDocUtil.generateScriptApiDoc(api.getLong("id"));
		String text = DocText.pdf(pdf.getPath());
		// The text must also carry NUM prefixed with script_.
		for (String s : new String[] { "SumApi", "script_" + NUM, "qty", "price", "the quantity", "total", "the total" }) {
			assertTrue(s + " in\n" + text, text.contains(s));
		}
	}

	@Test
	public void wordXmlNamesTheApiItsInputsAndOutputs() throws Exception {
		String xml = DocText.xml(new ExportScriptApiToXml(api).exportFile());
		// The checks wrap names in > and < to match whole element text; the quoted "qty" must also
		// appear.
		for (String s : new String[] { ">SumApi<", "/kapi/app/iscb/script_" + NUM, ">qty<", ">price<", ">unit price<", ">total<", ">the total<", "\"qty\"" }) {
			assertTrue(s + " in\n" + xml, xml.contains(s));
		}
		// qty is required, price is not: the 必填 column holds Y for the first row only
		assertTrue(xml, xml.contains(">qty</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>int</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t></w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>Y<"));
	}
}
