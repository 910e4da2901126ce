/*
 * Builds a chain from a real table to basic data: a PostgreSQL database link to the test database,
 * a data source on that link, a metadata schema of the table, and a base schema naming the number
 * and name columns. startSynData runs the sync, and the test polls the sync log, then checks that
 * the basic data under the base schema is exactly the table's rows. The id of each saved record is
 * kept in a field so that cleanUp can remove them, children before parents, and drop the table.
 */
package kd.isc.iscb.platform.core.syndata;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.launcher.Launcher;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.db.DataRow;

/** Reference data sync (SYNC_DATA through SynDataUtil.startSynData): a table read over a PostgreSQL link replaces the basic data. */
public class SyncDataJobTest {
	private static final String T = "syncdatajobtest_t";
	/**
	 * The ids of the saved database link, data source, metadata schema and base schema.
	 */
	private long link, ds, meta, base;

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_iscb_basic_data_l WHERE fid IN (SELECT fid FROM t_iscb_basic_data WHERE fbaseschema = ?)", base);
		TestHost.update("DELETE FROM t_iscb_basic_data WHERE fbaseschema = ?", base);
		TestHost.update("DELETE FROM t_iscb_sync_data_log WHERE fbase_schema = ?", base);
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fjob_owner = ?", base);
		// The base schema goes only after its basic data, logs and job instances, which are all
		// found by its id.
		TestHost.update("DELETE FROM t_iscb_base_schema WHERE fid = ?", base);
		TestHost.update("DELETE FROM t_isc_dataschema_prop WHERE fid = ?", meta);
		for (String t : new String[] { "t_isc_dataschema", "t_isc_dataschema_l", "t_isc_datasource", "t_isc_datasource_l", "t_isc_database_link", "t_isc_database_link_l" }) {
			// Each table is asked for all three ids, so a row is removed whichever of the link,
			// source or schema it belongs to.
			TestHost.update("DELETE FROM " + t + " WHERE fid IN (?, ?, ?)", link, ds, meta);
		}
		// The table is dropped last; the test also drops it before creating it, in case an earlier
		// run left it behind.
		TestHost.update("DROP TABLE IF EXISTS " + T);
	}

	private static long save(String entity, Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return (Long) Launcher.save(entity, m).getSuccessPkIds().get(0);
	}

	@Test
	public void syncReplacesBasicDataFromTable() throws Exception {
		TestHost.startEngine();
		TestHost.update("DROP TABLE IF EXISTS " + T);
		TestHost.update("CREATE TABLE " + T + " (fid bigint PRIMARY KEY, fnumber varchar(30), fname varchar(50))");
		// Two rows, numbers A and B, which should become the basic data.
		TestHost.update("INSERT INTO " + T + " VALUES (1, 'A', 'apple'), (2, 'B', 'banana')");
		// PostgreSQL needs a licence, but reference data sync opens its connection under its own licence
		link = save("isc_database_link", "number", "SyncDataJobTest", "name", "SyncDataJobTest", "database_type", "PostgreSQL", "server_ip", "localhost",
				"server_port", "5432", "sql_database", kd.isc.iscb.platform.core.TestHost.DB, "user", "postgres", "current_account", RequestContext.get().getAccountId());
		ds = save("isc_data_source", "number", "SyncDataJobTest", "name", "SyncDataJobTest", "dblink", link);
		// fid is marked as the primary key; fnumber and fname are listed as the columns the base
		// schema reads.
		meta = save("isc_metadata_schema", "number", T, "name", T, "full_name", T, "table_name", T, "type", "TABLE", "group", ds,
				"prop_entryentity", JSONArray.parse("[{\"prop_name\":\"fid\",\"is_primary_key\":true},{\"prop_name\":\"fnumber\"},{\"prop_name\":\"fname\"}]"));
		base = save("isc_base_schema", "number", "SyncDataJobTest", "name", "SyncDataJobTest", "data_schema", meta, "data_source", ds,
				"number_field", "fnumber", "name_field", "fname", "enable", true);
		// This row sits under the base schema but not in the table, and the expected result leaves
		// it out, which shows the sync replaces rather than adds.
		save("isc_basic_data", "oid", "9", "number", "OLD", "name", "old", "baseschema", base, "dataschema", meta, "enable", true);

		SynDataUtil.startSynData(base);
		DataRow log = null;
		// The same wait as in the mapping tests: every 200 ms for up to 30 s, until status 2 or 3.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			List<DataRow> rows = TestHost.query("SELECT fstatus, ftotal_count, fexec_count, fmessage FROM t_iscb_sync_data_log WHERE fbase_schema = ?", base);
			log = rows.isEmpty() ? null : rows.get(0);
			if (log != null && ("2".equals(log.get("fstatus")) || "3".equals(log.get("fstatus")))) {
				break;
			}
		}
		assertEquals(String.valueOf(log), "2", log.get("fstatus"));
		// Both table rows were processed.
		assertEquals(2, ((Number) log.get("fexec_count")).intValue());
		List<String> data = new ArrayList<>();
		// Names come from the localized table, hence the left join.
		for (DataRow r : TestHost.query("SELECT d.foid, d.fnumber, l.fname FROM t_iscb_basic_data d LEFT JOIN t_iscb_basic_data_l l ON l.fid = d.fid "
				+ "WHERE d.fbaseschema = ? ORDER BY d.foid", base)) {
			data.add(r.get("foid") + ":" + r.get("fnumber") + ":" + r.get("fname"));
		}
		// Rows are ordered by oid: table ids 1 and 2, with OLD (oid 9) gone.
		assertEquals("[1:A:apple, 2:B:banana]", data.toString());
	}
}
