package kd.isc.iscb.platform.core.fn;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.TestHost;

/** The global functions Functions.init() registers, called from scripts compiled through IscScript as the program does. */
public class FunctionsTest {
	/**
	 * Id of the simple-value type saved by envVariablesResolved, removed in clean.
	 */
	private static long type;

	@BeforeClass
	public static void boot() {
		TestHost.boot();
	}

	@AfterClass
	public static void clean() throws Exception {
		// The prefix covers every env variable these tests save.
		TestHost.update("DELETE FROM t_isc_env_variable WHERE fnumber LIKE 'FunctionsTest%'");
		TestHost.update("DELETE FROM t_isc_type_simple_value_l WHERE fid = ?", type);
		TestHost.update("DELETE FROM t_isc_type_simple_value WHERE fid = ?", type);
	}

	private static Object run(String script) {
		return IscScript.compile(script).eval();
	}

	@Test
	public void idsContextAndJson() {
		List<?> r = (List<?>) run("var c = GetContext(); return [NewIntegerId(), NewUUID(), c.userId, "
				+ "FastJsonFormat({n: FastJsonParse('{\"a\":1.50}').a, s: null})];");
		assertTrue(((Number) r.get(0)).longValue() > 0);
		// 36 = 32 hex digits plus 4 hyphens.
		assertEquals(36, ((String) r.get(1)).length());
		assertNotNull(r.get(2));
		// 1.50 keeps its scale through parse and format, and a null member is written rather than
		// dropped.
		assertEquals("{\"n\":1.50,\"s\":null}", r.get(3));
	}

	@Test
	public void urlEncodeOfGeneratedWebApiScript() {
		Object r = run("var $body = {a: 'x y&z', b: 'done%20'};\nvar dataStr = MapToURLEncodeString($body);\nreturn dataStr;");
		// The space becomes "+" and "&" becomes "%26", while the "%" of the existing "%20" is not
		// encoded again.
		assertEquals("a=x+y%26z&b=done%20", r);
	}

	@Test
	public void sm4AndRsaRoundTrip() throws Exception {
		java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		java.security.KeyPair kp = g.generateKeyPair();
		java.util.Base64.Encoder b = java.util.Base64.getEncoder();
		Map<String, Object> ctx = new java.util.HashMap<String, Object>();
		// Keys reach the script as Base64 of their standard encoded forms (X.509 public, PKCS#8
		// private).
		ctx.put("pub", b.encodeToString(kp.getPublic().getEncoded()));
		ctx.put("pri", b.encodeToString(kp.getPrivate().getEncoded()));
		// The SM4 key is a 16-character string, which is 16 bytes.
		List<?> r = (List<?>) IscScript.compile("var s = SM4Encrypt('集成 text', '0123456789abcdef');"
				+ "return [s, SM4Decrypt(s, '0123456789abcdef'), RSA_Decrypt(RSA_Encrypt('hello', pub), pri)];").eval(ctx);
		assertNotEquals("集成 text", r.get(0));
		assertEquals("集成 text", r.get(1));
		assertEquals("hello", r.get(2));
	}

	@Test
	public void cosmicIdTimeAndRange() {
		List<?> r = (List<?>) run("var id = NewIntegerId(); var t = getCreateTimeByCosmicId(id);"
				+ "var rg = getCosmicIDRangeByDate(t); return [id, t, rg.minId, rg.maxId];");
		long id = ((Number) r.get(0)).longValue();
		// The time read back from a fresh id must lie within a minute of now.
		assertTrue(Math.abs(((java.util.Date) r.get(1)).getTime() - System.currentTimeMillis()) < 60000);
		assertTrue(((Number) r.get(2)).longValue() <= id && id <= ((Number) r.get(3)).longValue());
	}

	@Test
	public void envVariablesResolved() throws Exception {
		type = ScriptFunctionTest.save("isc_type_simple_value", "{number:'int', name:'整数', data_type:'int'}");
		ScriptFunctionTest.save("isc_env_variable", "{number:'FunctionsTest_n', name:'n', value:'42', type:" + type + "}");
		ScriptFunctionTest.save("isc_env_variable", "{number:'FunctionsTest_a', name:'a', value:'[1, \"2\"]', is_array:true, type:" + type + "}");
		ScriptFunctionTest.save("isc_env_variable", "{number:'FunctionsTest_s', name:'s', value:'<% 40 + 2 %>', type:" + type + "}");
		// With the int type, the array element "2" becomes 2, and a <% %> value is evaluated (40 +
		// 2 = 42).
		assertEquals(Arrays.asList(42, Arrays.asList(1, 2), 42), run("return [ISC_ENV.FunctionsTest_n, ISC_ENV.FunctionsTest_a, ISC_ENV.FunctionsTest_s];"));
		try {
			run("return ISC_ENV.FunctionsTest_none;");
			fail();
		} catch (RuntimeException e) {
			// An unknown variable throws, and the message names it.
			assertTrue(e.getMessage(), e.getMessage().contains("FunctionsTest_none"));
		}
	}

	@Test
	public void dynamicObjectPropertiesInScript() {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_custom_function");
		o.getDynamicObjectCollection("function_entries").addNew().set("function_name", "x");
		Map<String, Object> ctx = new java.util.HashMap<String, Object>();
		ctx.put("o", o);
		// Script assignments write through to the DynamicObject itself.
		assertEquals("x", IscScript.compile("o.number = 'FunctionsTest_o'; return o.function_entries[0].function_name;").eval(ctx));
		assertEquals("FunctionsTest_o", o.getString("number"));
	}
}
