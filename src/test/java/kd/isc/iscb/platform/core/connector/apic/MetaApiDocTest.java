/*
 * Sets a label on every field of the fixture's source integration object and marks only fname
 * required. It then exports documents for a SAVE API on that object with one declared output, plus
 * the Word document of the object itself. The Word XML checks compare whole table rows built by
 * row, so column order and empty cells matter; the PDF check only looks for text. setUp clears
 * CacheableObjectManager's cache after saving the object, before the API is made.
 */
package kd.isc.iscb.platform.core.connector.apic;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.apic.doc.ExportDocForMetaSchemaAPI;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportMetaApiToXml;
import kd.isc.iscb.platform.core.connector.meta.doc.ExportMetaXML;
import kd.isc.iscb.platform.core.connector.meta.doc.TypeHandlers;
import kd.isc.iscb.platform.core.dc.DcFixture;

/**
 * Documents of an integration object (isc_metadata_schema, table apidocmeta_src: fid key, fname required, fqty) and of an
 * API on it that lists no inputs of its own (so the object's fields are its inputs, with their key and required flags).
 */
public class MetaApiDocTest {
	private static DcFixture fx;
	private static DynamicObject api;

	@BeforeClass
	public static void setUp() throws Exception {
		fx = new DcFixture("ApiDocMeta", "self");
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(fx.srcMeta, "isc_metadata_schema");
		for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
			// Every field gets label_ plus its name; fname alone gets required true.
			p.set("prop_label", "label_" + p.getString("prop_name"));
			p.set("required", "fname".equals(p.getString("prop_name")));
		}
		SaveServiceHelper.save(new DynamicObject[] { meta });
		CacheableObjectManager.clearCache();
		api = BusinessDataServiceHelper.newDynamicObject("isc_apic_by_meta_schema");
		api.set("number", "ApiDocMeta_save");
		api.set("name", "DocOfApiDocMeta");
		api.set("metadata", fx.srcMeta);
		api.set("operation", "SAVE");
		// The one output row, fid bigint the id, is what the output table check looks for.
		DynamicObject o = api.getDynamicObjectCollection("outputs").addNew();
		o.set("output_field", "fid");
		o.set("output_data_type", "bigint");
		o.set("output_description", "the id");
		SaveServiceHelper.save(new DynamicObject[] { api });
		// Reloaded so the exporters get the API as stored.
		api = BusinessDataServiceHelper.loadSingle(api.getPkValue(), "isc_apic_by_meta_schema");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// The _out and _l rows go before the main row; all of them share the API's id.
		for (String t : new String[] { "_out", "_l", "" }) {
			TestHost.update("DELETE FROM t_iscb_apic_by_meta_data" + t + " WHERE fid = ?", api.getLong("id"));
		}
		fx.close();
	}

	private static void assertHas(String doc, String... parts) {
		for (String s : parts) {
			assertTrue(s + " in\n" + doc, doc.contains(s));
		}
	}

	/**
	 * Builds the exact Word XML of one table row, one paragraph per cell; an empty string gives an
	 * empty w:t element. For example, row(1, fid) gives a w:tr with two cells holding 1 and fid.
	 */
	private static String row(String... cells) {
		StringBuilder sb = new StringBuilder("<w:tr>");
		for (String c : cells) {
			sb.append("<w:tc><w:p><w:r><w:t>").append(c).append("</w:t></w:r></w:p></w:tc>");
		}
		return sb.append("</w:tr>").toString();
	}

	/** The input table's columns 主键 and 必需 follow is_primary_key and required of the object's fields. */
	@Test
	public void wordXmlMarksKeyAndRequiredFields() throws Exception {
		String xml = DocText.xml(new ExportMetaApiToXml(api).exportFile());
		assertHas(xml, ">DocOfApiDocMeta<", "/kapi/app/iscb/meta_ApiDocMeta_save", "\"fqty\"");
		// The fid row has Y in the fourth column and the fname row has Y in the fifth; labels fill
		// the last column.
		assertHas(xml, row("1", "fid", "bigint", "Y", "", "", "label_fid"), row("2", "fname", "varchar(50)", "", "Y", "", "label_fname"));
		// Only text after the first >输出< marker is searched, so this row must sit in the output
		// part.
		assertHas(xml.substring(xml.indexOf(">输出<")), row("1", "fid", "bigint", "the id"));
	}

	@Test
	public void pdfListsTheInputsAndOutputs() throws Exception {
		assertHas(DocText.pdf(ExportDocForMetaSchemaAPI.generateDoc(api)), "DocOfApiDocMeta", "fname", "label_fqty", "the id");
	}

	/** The Word document of the integration object itself (xml/metaEntity.xml), downloaded through the form. */
	@Test
	public void metaEntityWordDocListsTheFields() throws Exception {
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(fx.srcMeta, "isc_metadata_schema");
		// A one-slot array lets the anonymous view pass the URL back out, since a captured local
		// must be effectively final.
		final String[] url = new String[1];
		// The export reports its result through openUrl on the given view.
		new ExportMetaXML(meta, TypeHandlers.buildInfo(meta)).export(new View() {
			public void openUrl(String u) {
				url[0] = u;
			}
		});
		File f = File.createTempFile("metaEntity", ".xml");
		// The URL is a key into the temp file cache. The content is copied to a real file because
		// DocText.xml takes a File and deletes it afterwards.
		try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url[0])) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		assertTrue(url[0], url[0].endsWith(".doc"));
		// Rows here run number, name, label, type, an empty cell and then true or false: fid has
		// true and fname has false.
		assertHas(DocText.xml(f), "编码：apidocmeta_src", "数据表：apidocmeta_src", row("1", "fid", "label_fid", "bigint", "", "true"),
				row("2", "fname", "label_fname", "varchar(50)", "", "false"));
	}

	/**
	 * Abstract, so the IFormView methods not written here need no bodies. The stubs return null or
	 * do nothing, and the test's subclass adds openUrl.
	 */
	private abstract static class View implements IFormView {
		public FormShowParameter getFormShowParameter() {
			return null;
		}

		public void showForm(FormShowParameter parameter) {
		}

		public void showSuccessNotification(String message) {
		}

		public void showSuccessNotification(String message, int millis) {
		}

		public void showTipNotification(String message, int millis) {
		}
	}
}
