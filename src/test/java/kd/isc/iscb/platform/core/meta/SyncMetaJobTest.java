/*
 * Drives metadata synchronisation of one data source from start to finish and checks the log it
 * leaves. Each test calls sync, which saves a database link of the given type and a data source on
 * that link. It then starts the sync task and polls the sync log until the state leaves "R" or 30
 * seconds pass. The log row it returns is what the tests assert on. The fields link and ds carry
 * the saved ids from sync to cleanUp, which deletes the schemas grouped under the data source, its
 * log, its job instances and the link and source rows.
 */
package kd.isc.iscb.platform.core.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.db.DataRow;

/** Metadata sync of a data source (SYNC_META through SyncMetaListTask): free self link syncs, PostgreSQL refuses without a licence. */
public class SyncMetaJobTest {
	/**
	 * Ids of the saved link and data source. sync sets them and cleanUp reads them. If a test
	 * fails before saving, they stay 0 and cleanUp deletes by id 0.
	 */
	private long link, ds;

	@After
	public void cleanUp() throws Exception {
		// Properties and localised names are removed before t_isc_dataschema. Their subqueries
		// find rows through the schema's fgroup, so deleting the parent first would leave them
		// unmatched.
		TestHost.update("DELETE FROM t_isc_dataschema_prop WHERE fid IN (SELECT fid FROM t_isc_dataschema WHERE fgroup = ?)", ds);
		TestHost.update("DELETE FROM t_isc_dataschema_l WHERE fid IN (SELECT fid FROM t_isc_dataschema WHERE fgroup = ?)", ds);
		TestHost.update("DELETE FROM t_isc_dataschema WHERE fgroup = ?", ds);
		TestHost.update("DELETE FROM t_isc_sync_meta_log WHERE fdata_source = ?", ds);
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fjob_owner = ?", ds);
		// Each table is cleared for both ids at once, so one statement per table covers whichever
		// of the link or data source it holds.
		for (String t : new String[] { "t_isc_datasource", "t_isc_datasource_l", "t_isc_database_link", "t_isc_database_link_l" }) {
			TestHost.update("DELETE FROM " + t + " WHERE fid IN (?, ?)", link, ds);
		}
	}

	/**
	 * Builds a field map from alternating name and value arguments, saves it as the given entity
	 * and returns the first saved primary key. For example, ("number", "X", "dblink", 5L) gives
	 * {number=X, dblink=5}. An odd argument count fails with an index error on the last name.
	 */
	private static long save(String entity, Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return (Long) Launcher.save(entity, m).getSuccessPkIds().get(0);
	}

	private DataRow sync(String type) throws Exception {
		// The engine is started first so the submitted sync job gets run. The link points at local
		// port 5432 and the test database, and the type argument decides which branch the sync
		// takes.
		TestHost.startEngine();
		link = save("isc_database_link", "number", "SyncMetaJobTest", "name", "SyncMetaJobTest", "database_type", type, "server_ip", "localhost",
				"server_port", "5432", "sql_database", kd.isc.iscb.platform.core.TestHost.DB, "user", "postgres", "current_account", RequestContext.get().getAccountId());
		ds = save("isc_data_source", "number", "SyncMetaJobTest", "name", "SyncMetaJobTest", "dblink", link);
		// start must accept the request, otherwise the test fails here without polling.
		assertTrue(SyncMetaListTask.start(ds, true, "SyncMetaJobTest"));
		// Polls every 200 ms for at most 30 s. A log row in state "R" counts as still running, and
		// the first row in any other state is returned.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			List<DataRow> rows = TestHost.query("SELECT fstate, fmessage FROM t_isc_sync_meta_log WHERE fdata_source = ?", ds);
			if (!rows.isEmpty() && !"R".equals(rows.get(0).get("fstate"))) {
				return rows.get(0);
			}
		}
		// Reached when no log row appeared, or when the row stayed "R" for the whole 30 s.
		throw new AssertionError("no end of sync");
	}

	@Test
	public void selfLinkSyncsHostEntities() throws Exception {
		// the host lists its entities (isc_data_source among them) in bos_entityobject
		DataRow log = sync("self");
		assertEquals(log.toString(), "S", log.get("fstate"));
		// The message must end with the fragment that counts zero failures, so a sync that saved
		// some entities but failed others still fails here.
		assertTrue(log.toString(), String.valueOf(log.get("fmessage")).endsWith("失败0个。"));
		// Only the id is loaded first, found by the data-source group and the entity's full name.
		// The whole object is then reloaded by that key so its property entries are present.
		DynamicObject meta = BusinessDataServiceHelper.loadSingle("isc_metadata_schema", "id",
				new QFilter[] { new QFilter("group", "=", ds).and("full_name", "=", "isc_data_source") });
		meta = BusinessDataServiceHelper.loadSingle(meta.getPkValue(), "isc_metadata_schema");
		assertEquals("ENTITY", meta.getString("type"));
		StringBuilder props = new StringBuilder();
		for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
			props.append(p.getString("prop_name")).append(',');
		}
		// Names are joined with trailing commas, so "number," needs a name ending in number, while
		// "dblink" may match anywhere.
		assertTrue(props.toString(), props.toString().contains("number,") && props.toString().contains("dblink"));
	}

	@Test
	public void licensedLinkRefusedWithoutLicence() throws Exception {
		DataRow log = sync("PostgreSQL");
		// The run must end in state F, with a message containing the expected refusal fragment.
		assertEquals("F", log.get("fstate"));
		assertTrue(String.valueOf(log.get("fmessage")), String.valueOf(log.get("fmessage")).contains("没有许可"));
	}
}
