package kd.isc.iscb.platform.core.dts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.TestHost;

/** A metadata schema exported with its data source (ExportDynamicObject) and imported back (ImportDynamicObject). */
public class ExportImportTest {
	/**
	 * Ids of the two saved records. cleanUp deletes them from the main, language and property
	 * tables.
	 */
	private long ds, meta;

	@After
	public void cleanUp() throws Exception {
		// Also called in the middle of the test, so the first import has to recreate both records
		// from the file.
		for (String t : new String[] { "t_isc_datasource", "t_isc_datasource_l", "t_isc_dataschema", "t_isc_dataschema_l", "t_isc_dataschema_prop" }) {
			TestHost.update("DELETE FROM " + t + " WHERE fid IN (?, ?)", ds, meta);
		}
	}

	/**
	 * kv alternates key and value. An odd length throws ArrayIndexOutOfBoundsException. Returns
	 * the first saved primary key.
	 */
	private static long save(String entity, Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return (Long) Launcher.save(entity, m).getSuccessPkIds().get(0);
	}

	private static String name(String entity, long id) {
		return BusinessDataServiceHelper.loadSingle(id, entity).getString("name");
	}

	@Test
	public void exportedRecordIsImportedBackWithItsReference() throws Exception {
		TestHost.boot();
		ds = save("isc_data_source", "number", "ExportImportTest_ds", "name", "D1");
		meta = save("isc_metadata_schema", "number", "ExportImportTest_m", "name", "M1", "full_name", "t_x", "type", "TABLE", "group", ds,
				"prop_entryentity", JSONArray.parse("[{\"prop_name\":\"fid\",\"data_type\":\"bigint\",\"is_primary_key\":true},{\"prop_name\":\"fname\"}]"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ExportDynamicObject.export(out, BusinessDataServiceHelper.loadSingle(meta, "isc_metadata_schema"));
		String dts = new String(out.toByteArray(), StandardCharsets.UTF_8);
		// One line per record: the referenced data source first (marked $isref), then the schema
		// itself.
		String[] lines = dts.trim().split("\n");
		assertEquals(dts, 2, lines.length);
		assertTrue(lines[0], lines[0].contains("\"$entityname\":\"isc_data_source\"") && lines[0].contains("\"$isref\":true"));

		cleanUp();
		ImportDynamicObject.innerImport(new ByteArrayInputStream(out.toByteArray()));
		DynamicObject back = BusinessDataServiceHelper.loadSingle(meta, "isc_metadata_schema");
		assertEquals("M1", back.getString("name"));
		assertEquals(ds, back.getDynamicObject("group").getLong("id"));
		assertEquals(2, back.getDynamicObjectCollection("prop_entryentity").size());
		assertEquals("fid", back.getDynamicObjectCollection("prop_entryentity").get(0).getString("prop_name"));
		assertTrue(back.getDynamicObjectCollection("prop_entryentity").get(0).getBoolean("is_primary_key"));
		assertEquals("D1", name("isc_data_source", ds));

		// again over changed records: the main record is overwritten, the existing reference is left as it is
		save("isc_metadata_schema", "id", meta, "name", "M2");
		save("isc_data_source", "id", ds, "name", "D2");
		ImportDynamicObject.innerImport(new ByteArrayInputStream(out.toByteArray()));
		// The second import puts back M1 over M2, but keeps D2, because the data source already
		// exists.
		assertEquals("M1", name("isc_metadata_schema", meta));
		assertEquals("D2", name("isc_data_source", ds));
	}
}
