/*
 * Sets up two tables: amr_src holds codes C1 and C2, and amr_tar holds only C1, under id 501. It
 * also saves their metadata schemas and a data-copy scheme that maps fid, fcode and fname with
 * fcode as candidate key, then tests auto rules built on them. Setup, saving and cleanup go
 * through ValueConversionRuleTest, so every saved object is deleted newest first after the class.
 * The tables are shared, and rows that one test copies into amr_tar stay there for the others.
 */
package kd.isc.iscb.platform.core.vc;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;

/**
 * The auto rule: a source id is turned into the target id of the row with the same judge field (fcode) through the
 * referenced data-copy scheme of two tables; a missed row is copied first when run_data_copy_on_missed is set.
 */
public class AutoMappingRuleTest {
	/**
	 * Ids saved once in boot and read by every test.
	 */
	private static long scheme, srcMeta, tarMeta, ds;

	@BeforeClass
	public static void boot() throws Exception {
		ValueConversionRuleTest.boot();
		// createdId gives the earliest recorded data source, the one ValueConversionRuleTest.boot
		// just saved; a null there would make parseLong throw.
		ds = Long.parseLong(ValueConversionRuleTest.createdId("isc_data_source"));
		for (String t : new String[] { "amr_src", "amr_tar" }) {
			// Dropping first means rows left by an earlier run cannot change the lookups.
			TestHost.update("DROP TABLE IF EXISTS " + t);
			TestHost.update("CREATE TABLE " + t + " (fid bigint PRIMARY KEY, fcode varchar(20), fname varchar(20))");
		}
		TestHost.update("INSERT INTO amr_src VALUES (1, 'C1', 'one'), (2, 'C2', 'two')");
		TestHost.update("INSERT INTO amr_tar VALUES (501, 'C1', 'one')");
		srcMeta = meta("amr_src");
		tarMeta = meta("amr_tar");
		JSONArray m = new JSONArray();
		for (String f : new String[] { "fid", "fcode", "fname" }) {
			// Only fcode is marked as candidate key, so rows are matched by code. fid is mapped as
			// well, so a copied row keeps its source id.
			m.add(new JSONObject().fluentPut("mapping_src_column", f).fluentPut("mapping_tar_column", f).fluentPut("candidate_key", f.equals("fcode")));
		}
		scheme = ValueConversionRuleTest.save("isc_data_copy", new JSONObject().fluentPut("number", "AutoMappingRuleTest_dc").fluentPut("name", "dc")
				.fluentPut("enable", true).fluentPut("mode", "ResumeOnError").fluentPut("source_schema", srcMeta).fluentPut("target_schema", tarMeta)
				.fluentPut("data_source", ds).fluentPut("data_target", ds).fluentPut("mapping_entries", m).toJSONString());
		// Cleared after the scheme is saved, so rules built later do not use cached objects from
		// before it existed.
		CacheableObjectManager.clearCache();
	}

	/**
	 * Saves a TABLE schema for the named table under the data source, with fid as a bigint primary
	 * key and the other two columns as varchar(20), and returns its id.
	 */
	private static long meta(String table) {
		JSONArray props = new JSONArray();
		for (String f : new String[] { "fid", "fcode", "fname" }) {
			props.add(new JSONObject().fluentPut("prop_name", f).fluentPut("data_type", f.equals("fid") ? "bigint" : "varchar(20)")
					.fluentPut("is_primary_key", f.equals("fid")));
		}
		return ValueConversionRuleTest.save("isc_metadata_schema", new JSONObject().fluentPut("number", table).fluentPut("name", table)
				.fluentPut("full_name", table).fluentPut("type", "TABLE").fluentPut("table_name", table).fluentPut("group", ds)
				.fluentPut("prop_entryentity", props).toJSONString());
	}

	@AfterClass
	public static void clean() throws Exception {
		TestHost.update("DROP TABLE IF EXISTS amr_src");
		TestHost.update("DROP TABLE IF EXISTS amr_tar");
		ValueConversionRuleTest.clean();
		CacheableObjectManager.clearCache();
	}

	/**
	 * Builds the relaxed JSON the rule helper parses: with copyOnMissed false, the text ends in
	 * run_data_copy_on_missed:false}.
	 */
	private static long rule(String number, boolean copyOnMissed) {
		return ValueConversionRuleTest.rule(number, "auto", "{data_copy_schema:" + scheme + ", source_data_schema:" + srcMeta
				+ ", target_data_schema:" + tarMeta + ", run_data_copy_on_missed:" + copyOnMissed + "}");
	}

	@Test
	public void findsTargetByJudgeField() {
		long id = rule("auto", false);
		// Source id 1 has code C1, and amr_tar's C1 row has id 501.
		assertEquals(501L, ((Number) ValueConversionRuleFactory.test(id, "1")).longValue());
		try {
			// Source 2 has code C2, which has no target row, and copying on a miss is off, so the
			// conversion fails with the cause checked below.
			ValueConversionRuleFactory.test(id, "2");
			fail();
		} catch (ValueConversionException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("无法将源系统字段值"));
		}
	}

	@Test
	public void copiesMissedRow() throws Exception {
		long id = rule("auto2", true);
		// With copying on a miss, the C2 row is copied into amr_tar; since fid is mapped too, the
		// target id found is the source id 2.
		assertEquals(2L, ((Number) ValueConversionRuleFactory.test(id, "2")).longValue());
		assertEquals("[{fid=2, fcode=C2, fname=two}]", TestHost.query("SELECT * FROM amr_tar WHERE fid = 2").toString());
	}

	@Test
	public void missRunsDataCopyTrigger() throws Exception {
		// Row 3 exists only in the source, so the first lookup misses.
		TestHost.update("INSERT INTO amr_src VALUES (3, 'C3', 'three')");
		// A manual trigger over the same scheme, which this rule names in place of
		// run_data_copy_on_missed.
		long trigger = ValueConversionRuleTest.save("isc_data_copy_trigger", "{number:'AutoMappingRuleTest_tr', name:'tr', enable:true, trigger_type:'manual', data_copy:" + scheme + "}");
		long id = ValueConversionRuleTest.rule("auto3", "auto", "{data_copy_schema:" + scheme + ", source_data_schema:" + srcMeta
				+ ", target_data_schema:" + tarMeta + ", data_copy_trigger:" + trigger + "}");
		try {
			assertEquals(3L, ((Number) ValueConversionRuleFactory.test(id, "3")).longValue());
		} finally {
			// Job instances are found through this trigger's executions, so they are deleted
			// before those executions are.
			TestHost.update("DELETE FROM t_isc_job_inst WHERE fjob_owner IN (SELECT fid FROM t_isc_data_copy_execution WHERE fdata_copy_trigger = ?)", trigger);
			for (String e : new String[] { "isc_data_copy_exec_log", "isc_data_copy_execution" }) {
				DeleteServiceHelper.delete(e, new QFilter[] { new QFilter("data_copy_trigger", "=", trigger) });
			}
		}
		// Checked after the cleanup, which leaves the copied row in amr_tar.
		assertEquals("three", TestHost.query("SELECT fname FROM amr_tar WHERE fid = 3").get(0).get("fname"));
	}
}
