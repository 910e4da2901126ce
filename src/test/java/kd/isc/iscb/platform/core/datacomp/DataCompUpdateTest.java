/*
 * Runs a CheckUpdate comparison between two tables on a self link through the job engine, then
 * checks the counts of not-updated and missing target rows. The test builds tables, link, data
 * source, metadata and a scheme over fid, fname and fver, then a comparison whose ts_expr compares
 * the two fver values. It starts a manual run and waits with DataCompTest.waitDone. Every object
 * goes through DataCompTest.save into created, and DataCompTest.cleanUp removes them with the run
 * and the tables.
 */
package kd.isc.iscb.platform.core.datacomp;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.db.DataRow;

/** CheckUpdate: the script ts_expr over {src, tar} tells target rows not yet updated; missing rows are counted apart. */
public class DataCompUpdateTest {
	private static final String P = "datacompupdtest";
	/**
	 * Columns shared by both tables, both metadata schemas and the scheme's mapping.
	 */
	private static final String[] COLS = { "fid", "fname", "fver" };
	private final List<Object[]> created = new ArrayList<>();
	private long exeId;

	@After
	public void cleanUp() throws Exception {
		DataCompTest.cleanUp(P, exeId, created);
	}

	/**
	 * Sets alternating name/value pairs on o, then saves it so it is noted in created.
	 */
	private DynamicObject save(DynamicObject o, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		return DataCompTest.save(created, o);
	}

	private static DynamicObject n(String entity) {
		return BusinessDataServiceHelper.newDynamicObject(entity);
	}

	private long meta(long ds, String table) {
		DynamicObject m = n("isc_metadata_schema");
		for (String f : COLS) {
			DynamicObject r = m.getDynamicObjectCollection("prop_entryentity").addNew();
			r.set("prop_name", f);
			// fname is varchar(50) and the other columns are bigint; fid is the primary key.
			r.set("data_type", f.equals("fname") ? "varchar(50)" : "bigint");
			r.set("is_primary_key", f.equals("fid"));
		}
		return save(m, "number", table, "name", table, "full_name", table, "table_name", table, "type", "TABLE", "group", ds).getLong("id");
	}

	@Test
	public void notUpdatedAndMissingTargetRowsAreFound() throws Exception {
		TestHost.startEngine();
		TestHost.update("CREATE TABLE " + P + "_src (fid bigint PRIMARY KEY, fname varchar(50), fver bigint)");
		TestHost.update("CREATE TABLE " + P + "_tar (fid bigint PRIMARY KEY, fname varchar(50), fver bigint)");
		// Worked case: for key 1, tar.fver 1 >= src.fver 2 is false, so it is not updated. For key
		// 2, 1 >= 1 is true. Key 3 is missing from the target. This yields the counts 1 and 1 and
		// details for pks 1 and 3.
		TestHost.update("INSERT INTO " + P + "_src VALUES (1, 'a', 2), (2, 'b', 1), (3, 'c', 1)");
		TestHost.update("INSERT INTO " + P + "_tar VALUES (1, 'a', 1), (2, 'b', 1)");
		// Only type and state are set on this self link.
		long link = save(n("isc_database_link"), "number", P + "_link", "name", P, "database_type", "self", "state", "S").getLong("id");
		long ds = save(n("isc_data_source"), "number", P + "_ds", "name", P, "dblink", link).getLong("id");
		DynamicObject dc = n("isc_data_copy");
		for (String f : COLS) {
			DynamicObject e = dc.getDynamicObjectCollection("mapping_entries").addNew();
			e.set("mapping_src_column", f);
			e.set("mapping_tar_column", f);
			e.set("candidate_key", f.equals("fid"));
		}
		save(dc, "number", P + "_dc", "name", P, "enable", true, "mode", "ResumeOnError", "source_schema", meta(ds, P + "_src"),
				"target_schema", meta(ds, P + "_tar"), "data_source", ds, "data_target", ds);
		// Both timestamp fields are given as name(type). ts_expr is evaluated over src and tar, as
		// the class comment says.
		DynamicObject comp = save(n("isc_data_comp"), "number", P + "_comp", "name", P, "strategy", "CheckUpdate", "data_copy", dc.getPkValue(),
				"src_ts_field", "fver(bigint)", "tar_ts_field", "fver(bigint)", "ts_expr", "tar.fver >= src.fver");
		// Cleared after all saves, before the comparison is loaded for the run.
		CacheableObjectManager.clearCache();

		DynamicObject exe = DataCompTask.create(BusinessDataServiceHelper.loadSingle(comp.getPkValue(), "isc_data_comp"), null,
				DataCompTask.InitType.MANUAL);
		// Kept before start so cleanUp can remove the run even if the assertions fail.
		exeId = exe.getLong("id");
		DataCompTask.start(exe);
		DataRow row = DataCompTest.waitDone(exeId);
		assertEquals(row.toString(), "P", String.valueOf(row.get("fstate")).trim());
		assertEquals(1, ((Number) row.get("ftar_no_syn_count")).intValue());
		assertEquals(1, ((Number) row.get("ftar_no_exist_count")).intValue());
		List<DataRow> det = TestHost.query("SELECT fsrc_pk FROM t_isc_data_comp_exe_det WHERE fdata_comp_exe = ? ORDER BY fsrc_pk", exeId);
		assertEquals(det.toString(), 2, det.size());
		assertEquals("1", String.valueOf(det.get(0).get("fsrc_pk")));
		assertEquals("3", String.valueOf(det.get(1).get("fsrc_pk")));
	}
}
