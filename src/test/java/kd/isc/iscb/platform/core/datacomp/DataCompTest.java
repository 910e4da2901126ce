/*
 * Runs data comparisons between two tables through the job engine and checks the run's counts,
 * details, failure cases and compensation. compare recreates the tables and saves a link, data
 * source, two metadata schemas, a scheme mapping fid and fname with fid as key, and a CheckExist
 * comparison. It then creates and starts a manual run and waits for it. Every object saved is
 * noted in created, and exeId keeps the run, so cleanUp can delete both. The static cleanUp, save
 * and waitDone are also used by DataCompUpdateTest.
 */
package kd.isc.iscb.platform.core.datacomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.db.DataRow;

/** A data comparison (CheckExist) between two tables over the free "self" link, run by the job engine. */
public class DataCompTest {
	private static final String P = "datacomptest";
	/**
	 * Pairs of entity name and pk, in save order.
	 */
	private final List<Object[]> created = new ArrayList<>();
	private long exeId;

	@After
	public void cleanUp() throws Exception {
		cleanUp(P, exeId, created);
	}

	/** Deletes the comparison run exeId, the objects saved (last first) and the tables P_src, P_tar. */
	static void cleanUp(String p, long exeId, List<Object[]> created) throws Exception {
		// Run details, the run's job instance (found by a title made from a fixed prefix and the
		// run id) and the run's own rows go first. Saved objects follow.
		TestHost.update("DELETE FROM t_isc_data_comp_exe_det WHERE fdata_comp_exe = ?", exeId);
		TestHost.update("DELETE FROM t_isc_job_inst WHERE ftitle = ?", "数据对比_" + exeId);
		for (String t : new String[] { "t_isc_data_comp_exe_param", "t_isc_data_comp_exe_scope", "t_isc_data_comp_exe" }) {
			TestHost.update("DELETE FROM " + t + " WHERE fid = ?", exeId);
		}
		// Reverse order deletes each object before those saved earlier: the comparison goes before
		// the scheme, and the scheme before the metadata, data source and link.
		for (int i = created.size() - 1; i >= 0; i--) {
			DeleteServiceHelper.delete((String) created.get(i)[0], new QFilter[] { new QFilter("id", "=", created.get(i)[1]) });
		}
		// Cleared so objects just deleted are no longer held in the cache.
		CacheableObjectManager.clearCache();
		TestHost.update("DROP TABLE IF EXISTS " + p + "_src");
		TestHost.update("DROP TABLE IF EXISTS " + p + "_tar");
	}

	/**
	 * kv holds alternating property names and values set on a new object of entity; an odd length
	 * throws.
	 */
	private DynamicObject save(String entity, Object... kv) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		return save(created, o);
	}

	private DynamicObject save(DynamicObject o) {
		return save(created, o);
	}

	/** Saves o by the save operation and notes it in created for cleanUp. */
	static DynamicObject save(List<Object[]> created, DynamicObject o) {
		// The entity name is read from the object itself, so one method serves every entity.
		String entity = o.getDataEntityType().getName();
		CommonUtil.check(OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] { o }, OperateOption.create()));
		// The pk is noted only after the save operation's result has been checked, so cleanUp gets
		// the saved id.
		created.add(new Object[] { entity, o.getPkValue() });
		return o;
	}

	/**
	 * Metadata for table with two properties: fid bigint as the primary key and fname varchar(50).
	 */
	private long meta(long ds, String table) {
		DynamicObject m = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
		m.set("number", table);
		m.set("name", table);
		m.set("full_name", table);
		m.set("table_name", table);
		m.set("type", "TABLE");
		m.set("group", ds);
		DynamicObjectCollection props = m.getDynamicObjectCollection("prop_entryentity");
		for (String f : new String[] { "fid", "fname" }) {
			DynamicObject r = props.addNew();
			r.set("prop_name", f);
			r.set("data_type", f.equals("fid") ? "bigint" : "varchar(50)");
			r.set("is_primary_key", f.equals("fid"));
		}
		return save(m).getLong("id");
	}

	/** Two tables src(1,2,3) and tar(2), a scheme over a link of the given type, a CheckExist comparison run through the engine. */
	private DataRow compare(String linkType) throws Exception {
		// With src holding 1, 2, 3 and tar holding only 2, keys 1 and 3 are missing from the
		// target.
		return compare(linkType, "fid bigint PRIMARY KEY", "(1, 'a'), (2, 'b'), (3, 'c')");
	}

	/** As compare(linkType), with src's key column and rows as given. */
	private DataRow compare(String linkType, String srcKey, String srcRows) throws Exception {
		TestHost.startEngine();
		// Dropping first lets tables left over from an earlier failed run be recreated.
		TestHost.update("DROP TABLE IF EXISTS " + P + "_src");
		TestHost.update("DROP TABLE IF EXISTS " + P + "_tar");
		TestHost.update("CREATE TABLE " + P + "_src (" + srcKey + ", fname varchar(50))");
		TestHost.update("CREATE TABLE " + P + "_tar (fid bigint PRIMARY KEY, fname varchar(50))");
		TestHost.update("INSERT INTO " + P + "_src VALUES " + srcRows);
		TestHost.update("INSERT INTO " + P + "_tar VALUES (2, 'b')");
		// The link points at the test database on localhost:5432. linkType picks the connector;
		// the tests use self, and PostgreSQL in the licence test.
		long link = save("isc_database_link", "number", P + "_link", "name", P, "database_type", linkType, "state", "S", "server_ip", "localhost",
				"server_port", "5432", "sql_database", kd.isc.iscb.platform.core.TestHost.DB, "user", "postgres", "password", "",
				"current_account", RequestContext.get().getAccountId()).getLong("id");
		long ds = save("isc_data_source", "number", P + "_ds", "name", P, "dblink", link).getLong("id");
		DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
		dc.set("number", P + "_dc");
		dc.set("name", P);
		dc.set("enable", true);
		dc.set("mode", "ResumeOnError");
		dc.set("source_schema", meta(ds, P + "_src"));
		dc.set("target_schema", meta(ds, P + "_tar"));
		dc.set("data_source", ds);
		dc.set("data_target", ds);
		for (String f : new String[] { "fid", "fname" }) {
			DynamicObject e = dc.getDynamicObjectCollection("mapping_entries").addNew();
			e.set("mapping_src_column", f);
			e.set("mapping_tar_column", f);
			e.set("candidate_key", f.equals("fid"));
		}
		save(dc);
		DynamicObject comp = save("isc_data_comp", "number", P + "_comp", "name", P, "strategy", "CheckExist", "data_copy", dc.getPkValue());
		// Cleared after all saves, before the task loads the comparison.
		CacheableObjectManager.clearCache();

		DynamicObject exe = DataCompTask.create(BusinessDataServiceHelper.loadSingle(comp.getPkValue(), "isc_data_comp"), null,
				DataCompTask.InitType.MANUAL);
		// exeId is kept before start so cleanUp can remove the run even when waiting or an
		// assertion fails.
		exeId = exe.getLong("id");
		DataCompTask.start(exe);
		return waitDone(exeId);
	}

	/** The run's row once it has left the states C, R, W (at most 30 s). */
	static DataRow waitDone(long exeId) throws Exception {
		// Polls every 200 ms for up to 30 s. Because "CRW".contains is given the trimmed state, an
		// empty state also counts as unfinished. On timeout the last row read is returned, and
		// callers assert on its state.
		DataRow row = null;
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			row = TestHost.query("SELECT * FROM t_isc_data_comp_exe WHERE fid = ?", exeId).get(0);
			if (!"CRW".contains(String.valueOf(row.get("fstate")).trim())) {
				break;
			}
		}
		return row;
	}

	/**
	 * Expects state P, three source rows, and two missing rows reported with source pks 1 and 3.
	 */
	@Test
	public void checkExistFindsMissingTargetRows() throws Exception {
		DataRow row = compare("self");
		assertEquals(row.toString(), "P", String.valueOf(row.get("fstate")).trim());
		assertEquals(3, ((Number) row.get("fsource_count")).intValue());
		assertEquals(2, ((Number) row.get("ftar_no_exist_count")).intValue());
		List<DataRow> det = TestHost.query("SELECT fsrc_pk FROM t_isc_data_comp_exe_det WHERE fdata_comp_exe = ? ORDER BY fsrc_pk", exeId);
		assertEquals(2, det.size());
		assertEquals("1", String.valueOf(det.get(0).get("fsrc_pk")));
		assertEquals("3", String.valueOf(det.get(1).get("fsrc_pk")));
	}

	/** Two source rows with the same key: the second is reported as a duplicate, the first as missing, and the run fails. */
	@Test
	public void checkExistReportsDuplicateSourceKeys() throws Exception {
		// fid is not a key in src here, so the duplicate key 1 can be inserted. Target row 2
		// matches, leaving one missing count. The test expects the duplicate-row detail first
		// under ORDER BY fmessage and the detail for pk 1 second.
		DataRow row = compare("self", "fid bigint", "(1, 'a'), (1, 'x'), (2, 'b')");
		assertEquals(row.toString(), "F", String.valueOf(row.get("fstate")).trim());
		assertEquals(1, ((Number) row.get("ftar_no_exist_count")).intValue());
		List<DataRow> det = TestHost.query("SELECT fsrc_pk, fmessage FROM t_isc_data_comp_exe_det WHERE fdata_comp_exe = ? ORDER BY fmessage", exeId);
		assertEquals(det.toString(), 2, det.size());
		assertTrue(det.toString(), String.valueOf(det.get(0).get("fmessage")).contains("重复数据行"));
		assertEquals("1", String.valueOf(det.get(1).get("fsrc_pk")));
	}

	/** PostgreSQL needs a licence: without one the comparison fails and says so. */
	@Test
	public void licensedLinkRefusedWithoutLicence() throws Exception {
		// Same setup with a PostgreSQL link and no licence pushed. The run must fail with a detail
		// containing the expected licence text.
		DataRow row = compare("PostgreSQL");
		assertEquals(row.toString(), "F", String.valueOf(row.get("fstate")).trim());
		String msg = String.valueOf(TestHost.query("SELECT fmessage FROM t_isc_data_comp_exe_det WHERE fdata_comp_exe = ?", exeId).get(0).get("fmessage"));
		assertTrue(msg, msg.contains("没有许可"));
	}

	/** Compensation (CompensateUtil.execute, the list's button) copies the missing rows to the target and marks each difference S. */
	@Test
	public void compensationCopiesMissingRows() throws Exception {
		DataRow row = compare("self");
		// compare saves the comparison last, so its id is the last entry in created.
		long comp = (Long) created.get(created.size() - 1)[1];
		// A refresher whose methods do nothing and return 0.
		kd.isc.iscb.platform.core.datacomp.util.CompensateUtil.execute(comp, exeId, new kd.isc.iscb.platform.core.datacomp.util.IProgressRefresher() {
			public int refresh(int count, int total) {
				return 0;
			}

			public int refresh(int count, int total, int noExist, int noUpdate, int noSame) {
				return 0;
			}

			public void reset() {
			}

			public void setCount(int suc, int err) {
			}

			public void notifyCancel() {
			}
		});
		// After compensation the target holds all three keys, and every detail row has compensate
		// state S.
		assertEquals(row.toString(), 3, TestHost.query("SELECT fid FROM " + P + "_tar").size());
		for (DataRow d : TestHost.query("SELECT fcompensate_state FROM t_isc_data_comp_exe_det WHERE fdata_comp_exe = ?", exeId)) {
			assertEquals("S", String.valueOf(d.get("fcompensate_state")).trim());
		}
	}
}
