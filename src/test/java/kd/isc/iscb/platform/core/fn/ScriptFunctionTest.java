package kd.isc.iscb.platform.core.fn;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.fn.orm.ORMToolKit;
import kd.isc.iscb.util.except.IscBizException;

/** Custom functions (isc_custom_function) and the script ORM toolkit, against real entities. */
public class ScriptFunctionTest {
	private static final String NUM = "ScriptFunctionTest_fn";

	@BeforeClass
	public static void boot() {
		TestHost.boot();
	}

	@AfterClass
	public static void clean() throws Exception {
		// Child rows are found through the main table, so the main table must be deleted last.
		for (String t : new String[] { "t_isc_custom_function_fn", "t_isc_custom_function_rs", "t_isc_custom_function_l" }) {
			TestHost.update("DELETE FROM " + t + " WHERE fid IN (SELECT fid FROM t_isc_custom_function WHERE fnumber LIKE 'ScriptFunctionTest%')");
		}
		TestHost.update("DELETE FROM t_isc_custom_function WHERE fnumber LIKE 'ScriptFunctionTest%'");
	}

	/**
	 * Package-private because FunctionsTest saves its records through it too. Returns the first
	 * saved primary key.
	 */
	static long save(String entity, String json) {
		return (Long) Launcher.save(entity, JSON.parseObject(json)).getSuccessPkIds().get(0);
	}

	private static long function(String number, String script) {
		// JSON.toJSONString quotes and escapes the script so it can sit inside the JSON literal.
		return save("isc_custom_function", "{number:'" + number + "', name:'加法', script_jst_tag:" + JSON.toJSONString(script)
				+ ", function_entries:[{function_name:'a', function_type:'int'}, {function_name:'b', function_type:'int'}],"
				+ " result_entries:[{result_name:'sum', result_type:'long'}, {result_name:'text', result_type:'string'}]}");
	}

	@Test
	public void customFunctionCalledFromScriptAndByMap() {
		long id = function(NUM, "sum = a + b; text = 'r' + sum;");
		ScriptFunction fn = ScriptFunctionManager.getFunction(id);
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("add", fn);
		// '3' is converted to int by the parameter type, so 2 + 3 = 5 as a long and text is "r5".
		// Results come back as a list in result_entries order.
		assertEquals(Arrays.asList(5L, "r5"), IscScript.compile("return add(2, '3');", ctx).eval());
		Map<String, Object> in = new HashMap<String, Object>();
		in.put("a", 1);
		in.put("b", 1);
		// execute takes arguments by parameter name and returns the results keyed by result name.
		assertEquals("{sum=2, text=r2}", fn.execute(in).toString());
		assertTrue(ScriptFunctionManager.cacheContains(id));
		// The proxy evaluates to the same cached instance that getFunction returned.
		assertSame(fn, ScriptFunctionManager.getProxy(id).eval(null));
	}

	@Test
	public void customFunctionWrongArgCount() {
		long id = function(NUM + "2", "sum = a;");
		try {
			// One argument for a two-parameter function must be refused with the required count.
			ScriptFunctionManager.getFunction(id).call(null, new Object[] { 1 });
			fail();
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("要求2个参数值"));
		}
	}

	@Test
	public void ormToolKitInScriptNode() {
		long id = function(NUM + "3", "sum = 0;");
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("ORM", new ORMToolKit());
		// query by number finds one row. get loads the full object and save stores the changed
		// script. read returns only the selected fields, with function_entries nested.
		Object r = IscScript.compile("var list = ORM.query('isc_custom_function', {number: n}, 'id,number,script_jst_tag');\n"
				+ "var o = ORM.get('isc_custom_function', list[0].id);\n" + "o.script_jst_tag = 'sum = 1;';\n" + "ORM.save(o);\n"
				+ "var m = ORM.read('isc_custom_function', id, {number: 1, script_jst_tag: 1, function_entries: {function_name: 1}});\n"
				+ "return [list.length, o.number, m];", ctx).eval(new HashMap<String, Object>(JSONObject.parseObject("{n:'" + NUM + "3', id:" + id + "}")));
		List<?> l = (List<?>) r;
		assertEquals(1, l.get(0));
		assertEquals(NUM + "3", l.get(1));
		Map<?, ?> m = (Map<?, ?>) l.get(2);
		assertEquals("sum = 1;", m.get("script_jst_tag"));
		assertEquals(2, ((List<?>) m.get("function_entries")).size());
	}
}
