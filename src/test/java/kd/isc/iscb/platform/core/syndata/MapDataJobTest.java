/*
 * Sets up basic data under a source schema and a target schema from DcFixture, saves a map rule
 * between them, starts the rule's automatic mapping and reads back the rows it writes to
 * t_isc_mapping_data. save builds an entity from key/value pairs through the launcher and returns
 * its id. autoMap starts the run and polls its sync log until the run ends. Each test stores the
 * rule id and the fixture in fields so that cleanUp can delete everything tied to them afterwards,
 * child tables before their parents.
 */
package kd.isc.iscb.platform.core.syndata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.launcher.Launcher;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.util.db.DataRow;

/** Automatic value mapping (MapDataJob through SyncBaseDataTask.autoMapData): source basic data matched to the target's by number. */
public class MapDataJobTest {
	private DcFixture fx;
	/**
	 * The id of the saved rule; mapping rows, sync logs and job instances are all deleted by it.
	 */
	private long rule;

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_isc_mapping_data WHERE fmapping_rule = ?", rule);
		TestHost.update("DELETE FROM t_iscb_sync_data_log WHERE fmapping_rule = ?", rule);
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fjob_owner = ?", rule);
		// Localized rows go first because their subquery finds basic data by schema, and it would
		// match nothing once the parent rows are gone.
		TestHost.update("DELETE FROM t_iscb_basic_data_l WHERE fid IN (SELECT fid FROM t_iscb_basic_data WHERE fdataschema IN (?, ?))", fx.srcMeta,
				fx.tarMeta);
		TestHost.update("DELETE FROM t_iscb_basic_data WHERE fdataschema IN (?, ?)", fx.srcMeta, fx.tarMeta);
		TestHost.update("DELETE FROM t_isc_value_conver_rule_l WHERE fid = ?", rule);
		TestHost.update("DELETE FROM t_isc_value_conver_rule WHERE fid = ?", rule);
		fx.close();
	}

	private static long save(String entity, Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		// Arguments alternate key and value: an odd count throws ArrayIndexOutOfBoundsException at
		// the last key, and a key that is not a String throws ClassCastException.
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		// Only the first successful primary key is returned, as a Long.
		return (Long) Launcher.save(entity, m).getSuccessPkIds().get(0);
	}

	/** Runs the rule's auto mapping and waits (at most 30 s) for its sync log to end (status 2 or 3); the log row, or null. */
	private DataRow autoMap() throws Exception {
		SyncBaseDataTask.autoMapData(rule);
		DataRow log = null;
		// Polls every 200 ms for at most 30 s; status 2 or 3 ends the wait, and on timeout the
		// last row seen is returned, possibly still running.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			List<DataRow> rows = TestHost.query("SELECT fstatus, ftotal_count, fexec_count, fmessage FROM t_iscb_sync_data_log WHERE fmapping_rule = ?",
					rule);
			log = rows.isEmpty() ? null : rows.get(0);
			if (log != null && ("2".equals(log.get("fstatus")) || "3".equals(log.get("fstatus")))) {
				break;
			}
		}
		return log;
	}

	@Test
	public void autoMappingMatchesByNumberAndKeepsOldMatches() throws Exception {
		TestHost.startEngine();
		fx = new DcFixture("MapDataJobTest", "self");
		// Sources A and B have targets with the same numbers; Z has none.
		for (String[] d : new String[][] { { "1", "A", "apple" }, { "2", "B", "banana" }, { "3", "Z", "zoo" } }) {
			save("isc_basic_data", "oid", d[0], "number", d[1], "name", d[2], "dataschema", fx.srcMeta, "enable", true);
		}
		for (String[] d : new String[][] { { "501", "A", "apple" }, { "502", "B", "banana" } }) {
			save("isc_basic_data", "oid", d[0], "number", d[1], "name", d[2], "dataschema", fx.tarMeta, "enable", true);
		}
		rule = save("isc_value_conver_rule", "number", "MapDataJobTest", "name", "MapDataJobTest", "rule_type", "map", "source_data_schema",
				fx.srcMeta, "target_data_schema", fx.tarMeta);
		// an earlier match of source 1 (disabled since) is kept and enabled again
		save("isc_mapping_data", "number", "MapDataJobTest_old", "mapping_rule", rule, "source_id", "1", "source_number", "A", "target_id", "501",
				"enable", false);

		DataRow log = autoMap();
		assertEquals(String.valueOf(log), "2", log.get("fstatus"));
		// All three source rows are processed, whether matched or not.
		assertEquals(3, ((Number) log.get("fexec_count")).intValue());
		// The message counts one unmatched row: source 3, with number Z.
		assertTrue(String.valueOf(log.get("fmessage")), String.valueOf(log.get("fmessage")).contains("没有匹配上的数据有1条"));
		List<String> data = new ArrayList<String>();
		for (DataRow r : TestHost.query("SELECT fsource_id, ftarget_id, ftarget_number, fenable FROM t_isc_mapping_data WHERE fmapping_rule = ? "
				+ "ORDER BY fsource_id", rule)) {
			data.add(r.get("fsource_id") + ">" + r.get("ftarget_id") + ":" + r.get("ftarget_number") + ":" + r.get("fenable"));
		}
		// Source 1 keeps its old row, now enabled and filled in with target number A; source 2
		// gets a match to 502; source 3 gets a disabled row with no target.
		assertEquals("[1>501:A:1, 2>502:B:1, 3>::0]", data.toString());
	}

	/** With fuzzy matching on, a source row without a name is left unmatched; the run still ends well. */
	@Test
	public void fuzzyMatchingLeavesRowWithoutNameUnmatched() throws Exception {
		TestHost.startEngine();
		fx = new DcFixture("MapDataJobTest", "self");
		save("isc_basic_data", "oid", "1", "number", "A", "name", "apple", "dataschema", fx.srcMeta, "enable", true);
		// This source row has no name, and its number Y has no target either.
		save("isc_basic_data", "oid", "2", "number", "Y", "dataschema", fx.srcMeta, "enable", true);
		save("isc_basic_data", "oid", "501", "number", "A", "name", "apple", "dataschema", fx.tarMeta, "enable", true);
		rule = save("isc_value_conver_rule", "number", "MapDataJobTest", "name", "MapDataJobTest", "rule_type", "map", "source_data_schema",
				fx.srcMeta, "target_data_schema", fx.tarMeta, "isfuzzymatch", true);

		DataRow log = autoMap();
		assertEquals(String.valueOf(log), "2", log.get("fstatus"));
		List<String> data = new ArrayList<String>();
		for (DataRow r : TestHost.query("SELECT fsource_id, ftarget_id, fenable FROM t_isc_mapping_data WHERE fmapping_rule = ? ORDER BY fsource_id", rule)) {
			data.add(r.get("fsource_id") + ">" + r.get("ftarget_id") + ":" + r.get("fenable"));
		}
		// Only source 1 matches, to target 501; source 2 gets a disabled row with no target.
		assertEquals("[1>501:1, 2>:0]", data.toString());
	}
}
