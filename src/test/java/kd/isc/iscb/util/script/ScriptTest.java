/*
 * Exercises Script.compile and eval. One test runs a script that fills a URL template, builds a
 * header object and a JSON body, and posts them through HttpAccess to an in-process HttpServer
 * that echoes the request. Others check that references write script variables back into the
 * context map, that a thrown string becomes the exception message, and that a syntax error reports
 * its line. Context maps supply the script's $-prefixed variables, such as $body.
 */
package kd.isc.iscb.util.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.util.script.core.Reference;

public class ScriptTest {

	/** The shape of WebApi.getInvokeScript(): template URL, header object, FormatJson body, HttpAccess(...).result. */
	@Test
	public void generatedInvokeScriptCallsHttpServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler echoes the method, URI, token header and body, separated by spaces, so the
		// script's result shows exactly what it sent.
		server.createContext("/api", ex -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				byte[] b = new byte[1024];
				for (int n; (n = in.read(b)) > 0;) {
					body.write(b, 0, n);
				}
			}
			String answer = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("token")
					+ " " + new String(body.toByteArray(), StandardCharsets.UTF_8);
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			// The length is known up front, so the response goes out with a fixed Content-Length.
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		try {
			int port = server.getAddress().getPort();
			// The #{...} placeholders inside $$("...") are filled from the context, k2 from
			// $urlParam and k3 from $session.x, which gives /api?k2=v2&k3=7.
			String text = "//$body\t请求体\n//url \t该API的访问地址\n"
					+ "var url = $$(\"http://127.0.0.1:" + port + "/api?k2=#{$urlParam.k2}&k3=#{$session.x}\");\n"
					+ "//head \t请求头变量\nvar head = {\n    \"Content-Type\":\"application/json\",\n"
					+ "    \"token\":$head.token,\n    'x-tenant':$session.tenant\n};\n"
					+ "/* 将请求体数据转换为JSON串 */\nvar dataStr = String.FormatJson($body);\n"
					+ "return HttpAccess(url, \"POST\", dataStr, \"UTF-8\", null, head, 30).result;";
			Map<String, Object> ctx = new HashMap<String, Object>();
			Map<String, Object> body = new LinkedHashMap<String, Object>();
			body.put("a", 1);
			ctx.put("$body", body);
			ctx.put("$head", map("token", "tk"));
			ctx.put("$urlParam", map("k2", "v2"));
			ctx.put("$session", map("x", 7));
			String result = (String) Script.compile(text).eval(ctx);
			// The trailing space separates the token from the echoed body, so the remainder must
			// parse back to {"a":1}.
			String head = "POST /api?k2=v2&k3=7 tk ";
			assertTrue(result, result.startsWith(head));
			assertEquals(body, Script.parseJson(result.substring(head.length())));
		} finally {
			// Stopping in finally with no delay frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void referenceWrittenByScriptIsInMap() {
		Map<String, Object> cc = new HashMap<String, Object>();
		// Names with a Reference in the compile map have their assignments written into the map
		// given to eval.
		cc.put("x", Reference.create("x"));
		cc.put("total", Reference.create("total"));
		cc.put("label", Reference.create("label"));
		Script s = Script.compile("function twice(v) { return v * 2; }\n"
				+ "var label = 'n=' + x;\nfor (var i = 0; i < 3; i++) { total = (total || 0) + twice(x); }", cc);
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("x", 5);
		s.eval(ctx);
		assertEquals(30, ctx.get("total"));
		assertEquals("n=5", ctx.get("label"));
		// The loop counter i has no Reference, so it does not leak into the context.
		assertTrue(!ctx.containsKey("i"));
	}

	/** AccountEvent.RESULT_SCRIPT: a thrown string is the error message; else the object literal is returned. */
	@Test
	public void throwGivesItsText() {
		String text = "//此脚本由连接器自动生成，严禁修改\nvar res = String.ParseJson($result);\nif(res.success){\n"
				+ "  return {\"id\":res.data[0].id,\"type\":\"SAVE\"};\n}\nelse{\n  throw \"返回结果和错误原因：\"+$result;\n}\n";
		Script s = Script.compile(text);
		// success is true, so the script returns an object with data[0].id ("12") and type "SAVE".
		Map<String, Object> ok = cast(s.eval(map("$result", "{\"success\":true,\"data\":[{\"id\":\"12\"}]}")));
		assertEquals("12", ok.get("id"));
		assertEquals("SAVE", ok.get("type"));
		String bad = "{\"success\":false}";
		try {
			// success is false, so the script throws the concatenated string, which becomes the
			// exact exception message.
			s.eval(map("$result", bad));
			fail();
		} catch (RuntimeException e) {
			assertEquals("返回结果和错误原因：" + bad, e.getMessage());
		}
	}

	@Test
	public void syntaxErrorNamesItsLine() {
		try {
			// The error is on the third line, which shows that the comment line counts toward the
			// line number.
			Script.compile("var a = 1;\n// note\nvar b = (a + ;\n");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("line 3"));
		}
	}

	private static Map<String, Object> map(String k, Object v) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(k, v);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> cast(Object o) {
		return (Map<String, Object>) o;
	}
}
