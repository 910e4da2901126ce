/*
 * Creates a self-type database link, a data source and a small vct_codes table. It then saves
 * value-conversion rules of the tlb, sql, script, java, composite and mapping types and runs them
 * through ValueConversionRuleFactory.test or MapDataUtil.findMappingValue. Every object saved
 * through save is recorded in created, and clean deletes the recorded objects newest first. The
 * other vc test classes call boot, save, createdId, rule and clean, so those helpers carry their
 * setup too.
 */
package kd.isc.iscb.platform.core.vc;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;
import kd.isc.iscb.platform.core.util.CommonUtil;

/** Value-conversion rules of each kind, run through the API other areas call (MapDataUtil / ValueConversionRuleFactory). */
public class ValueConversionRuleTest {
	private static final String P = "ValueConversionRuleTest";
	/**
	 * Entity name and id of each saved object, in save order, shared with the other classes that
	 * use these helpers.
	 */
	private static final List<String[]> created = new ArrayList<String[]>();
	/**
	 * The data source made in boot, which rule sets as both source and target of every rule.
	 */
	private static long ds;

	/** A Java rule class, named in class_name. */
	public static class Upper implements JavaValueConversionRule {
		/**
		 * Upper-cases the value only when both connections are present and returns null otherwise.
		 */
		public Object cast(String value, ConnectionWrapper src, ConnectionWrapper tar) {
			return src == null || tar == null ? null : value.toUpperCase();
		}
	}

	@BeforeClass
	public static void boot() throws Exception {
		TestHost.boot();
		TestHost.update("CREATE TABLE IF NOT EXISTS vct_codes (fname varchar(20), fcode varchar(20), fid bigint)");
		// clean drops this table, which gives the sql rule apple/A1/101 and pear/P1/102 to read.
		TestHost.update("INSERT INTO vct_codes VALUES ('apple', 'A1', 101), ('pear', 'P1', 102)");
		long link = save("isc_database_link", "{number:'" + P + "_link', name:'l', database_type:'self', state:'S'}");
		ds = save("isc_data_source", "{number:'" + P + "_ds', name:'d', dblink:" + link + "}");
	}

	@AfterClass
	public static void clean() throws Exception {
		TestHost.update("DROP TABLE IF EXISTS vct_codes");
		// Cache rows are found by rule number prefix, so they are deleted while the rules still
		// exist.
		TestHost.update("DELETE FROM t_isc_value_convert_cache WHERE frule IN (SELECT fid FROM t_isc_value_conver_rule WHERE fnumber LIKE '" + P + "%')");
		// Going newest first removes each object before the ones it refers to, e.g. rules before
		// the data source and the data source before the link.
		for (int i = created.size() - 1; i >= 0; i--) {
			DeleteServiceHelper.delete(created.get(i)[0], new QFilter[] { new QFilter("id", "=", Long.valueOf(created.get(i)[1])) });
		}
		created.clear();
	}

	static long save(String entity, String json) {
		kd.bos.entity.operate.result.OperationResult r = Launcher.save(entity, JSON.parseObject(json));
		CommonUtil.check(r);
		// The first success pk is the saved object's id, which is recorded for clean.
		long id = (Long) r.getSuccessPkIds().get(0);
		created.add(new String[] { entity, String.valueOf(id) });
		return id;
	}

	/**
	 * Returns the id of the earliest saved object of that entity, or null when there is none.
	 */
	static String createdId(String entity) {
		for (String[] c : created) {
			if (c[0].equals(entity)) {
				return c[1];
			}
		}
		return null;
	}

	/**
	 * Parses fields, then adds number P_number, the name, the type and the data source on both
	 * sides; rule("tlb", ...) is saved with number ValueConversionRuleTest_tlb.
	 */
	static long rule(String number, String type, String fields) {
		JSONObject o = JSON.parseObject(fields);
		o.put("number", P + "_" + number);
		o.put("name", number);
		o.put("rule_type", type);
		o.put("source_data_source", ds);
		o.put("target_data_source", ds);
		return save("isc_value_conver_rule", o.toJSONString());
	}

	@Test
	public void constLookupTable() {
		// The tlb_tag text declares an int result and maps A to 1 and B to 2, with spaces allowed
		// around the colon, so B gives 2.
		long id = rule("tlb", "tlb", "{tlb_tag:'declare result int\\nA:1;\\nB : 2;'}");
		assertEquals(2, ValueConversionRuleFactory.test(id, "B"));
		try {
			ValueConversionRuleFactory.test(id, "C");
			fail();
		} catch (ValueConversionException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("不存在源值为\"C\"的映射关系"));
		}
		// With default_value #{param}, an unmapped source value C comes back as itself.
		long withDefault = rule("tlb2", "tlb", "{tlb:'A:x;', default_value:'#{param}'}");
		assertEquals("C", ValueConversionRuleFactory.test(withDefault, "C"));
	}

	@Test
	public void sqlRuleChainsVariables() {
		// The first select yields zero and code for the given name. code then feeds #{code} and
		// zero feeds <%zero%> in the second query, so pear gives P1 and then fid 102, which is
		// above 0.
		long id = rule("sql", "sql", "{sql_tag:'use $src;\n//the code first\nselect 0 as zero, fcode as code from vct_codes where fname = #{param};"
				+ "declare code varchar;\nselect fid as result from vct_codes where fcode = #{code} and fid > <%zero%>'}");
		assertEquals(102L, ((Number) ValueConversionRuleFactory.test(id, "pear")).longValue());
		try {
			ValueConversionRuleFactory.test(id, "plum"); // no row: the result is empty
			fail();
		} catch (ValueConversionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("结果为“空”"));
		}
	}

	@Test
	public void scriptRuleWithDbCache() throws Exception {
		// The script joins the parameter, the rule number and whether $src is set, so k gives
		// k-ValueConversionRuleTest_script-true.
		long id = rule("script", "script", "{iscached:true, isc_script_tag:'return param + \"-\" + $rule.number + \"-\" + ($src != null);'}");
		assertEquals("k-" + P + "_script-true", MapDataUtil.findMappingValue(id, "k"));
		assertEquals("k-" + P + "_script-true",
				TestHost.query("SELECT ftar FROM t_isc_value_convert_cache WHERE frule = ? AND fsrc = 'k'", id).get(0).get("ftar"));
		// the host cache answers first; without it the entity cache does
		TestHost.update("UPDATE t_isc_value_convert_cache SET ftar = 'cached' WHERE frule = ?", id);
		assertEquals("k-" + P + "_script-true", MapDataUtil.findMappingValue(id, "k"));
		// Once the host cache entry for k is cleared, the lookup falls back to the database cache
		// row changed above.
		ValueConversionCacheManage.clearRedisCache(BusinessDataServiceHelper.loadSingle(id, "isc_value_conver_rule"), "k");
		assertEquals("cached", MapDataUtil.findMappingValue(id, "k"));
	}

	@Test
	public void javaAndCompositeRules() {
		long java = rule("java", "java", "{class_name:'" + Upper.class.getName() + "'}");
		long tlb = rule("tlb3", "tlb", "{tlb:'ab:cd;'}");
		long comp = rule("comp", "composite", "{sub_rules:[{sub_rule:" + tlb + "}, {sub_rule:" + java + "}]}");
		// ab goes through the tlb rule to cd, then through the java rule to CD.
		assertEquals("CD", ValueConversionRuleFactory.test(comp, "ab"));
		// A composite that contains another composite is refused when run.
		long nested = rule("comp2", "composite", "{sub_rules:[{sub_rule:" + comp + "}]}");
		try {
			ValueConversionRuleFactory.test(nested, "ab");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("不允许引用组合规则"));
		}
	}

	@Test
	public void compositeWithDeletedSubRule() {
		// The inner rule is saved before comp, so it is second last in created; removing that
		// entry stops clean from deleting it a second time.
		long comp = rule("comp3", "composite", "{sub_rules:[{sub_rule:" + rule("gone", "tlb", "{tlb:'a:b;'}") + "}]}");
		created.remove(created.size() - 2);
		DeleteServiceHelper.delete("isc_value_conver_rule", new QFilter[] { new QFilter("number", "=", P + "_gone") });
		try {
			ValueConversionRuleFactory.test(comp, "a");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("不存在ID为"));
		}
	}

	@Test
	public void manualMappingData() {
		long id = rule("map", "mapping", "{iscached:true}");
		save("isc_mapping_data", "{number:'" + P + "_m1', mapping_rule:" + id + ", source_id:'s1', target_id:'t1', enable:true}");
		save("isc_mapping_data", "{number:'" + P + "_m2', mapping_rule:" + id + ", source_id:'s2', target_id:'t2', enable:false}");
		assertEquals("t1", ValueConversionRuleFactory.test(id, "s1"));
		try {
			// The s2 row is disabled, so the lookup fails, and the message holds the source value
			// in full-width brackets.
			ValueConversionRuleFactory.test(id, "s2");
			fail();
		} catch (ValueConversionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("（s2）"));
		}
	}
}
