/*
 * Checks the import helpers that turn outside API descriptions into ISC models, with no database
 * rows involved. A curl command is parsed into an HttpItem, regenerated by CurlGenerator and
 * compared, and turned into an ISC script by IscHttpFuncGenerator that is run against a local echo
 * server. A JSON export in the XDM form becomes an ApiModel whose inputs come from the declared
 * parameters, the request example and the URL's query string. A WSDL document becomes operations
 * whose input and output are parameter trees.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.api.parsers.ApiParserFactory;
import kd.isc.iscb.platform.core.api.parsers.model.ApiModel;
import kd.isc.iscb.platform.core.api.parsers.model.ApiParam;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.quick.CurlGenerator;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.IscHttpFuncGenerator;
import kd.isc.iscb.platform.core.api.wsdl.WsdlOperation;
import kd.isc.iscb.platform.core.api.wsdl.WsdlParameter;
import kd.isc.iscb.platform.core.api.wsdl.WsdlUtil;

/** 1.E: the import helpers of API definitions: curl command, XDM export, WSDL. */
public class ApiImportTest {

	@Test
	public void curlIsParsedRegeneratedAndItsScriptCallsTheService() throws Exception {
		// Port 0 lets the system pick a free port, read back when the URL is built.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The echo answers with the method, the X-A header and the whole body joined by spaces, so
		// one string shows that the script sent all three.
		http.createContext("/echo", ex -> {
			try (Scanner s = new Scanner(ex.getRequestBody(), "UTF-8")) {
				// The "\A" delimiter makes next() read the whole request body as one token.
				byte[] out = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-A") + " " + s.useDelimiter("\\A").next()).getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, out.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(out);
				}
			}
		});
		http.start();
		try {
			String url = "http://localhost:" + http.getAddress().getPort() + "/echo";
			// The command has -d but no -X, so the POST expected below must come from the parser
			// choosing it for a command with data.
			HttpItem item = (HttpItem) ApiParserFactory.getParser("CURL").parse(
					"curl '" + url + "' -H 'Content-Type: application/json' --header 'X-A: 1' -d '{\"k\":\"v\"}'");
			assertEquals("POST", item.getHttpMethod());
			assertEquals(url, item.getUrl());
			assertEquals("1", item.getHeaders().get("X-A"));
			assertEquals("v", item.getDataMap().get("k"));

			// Round trip: the regenerated curl text is parsed again by the HttpItem constructor,
			// and equal toString output shows nothing was lost.
			HttpItem again = new HttpItem(new CurlGenerator().generate(item));
			assertEquals(item.toString(), again.toString());

			// The generated code is followed by "return result;", so the script's value is the
			// variable the generated call fills; it must equal the echo "POST 1 {"k":"v"}".
			String script = new IscHttpFuncGenerator().generate(item) + "\nreturn result;";
			assertEquals("POST 1 {\"k\":\"v\"}", IscScript.compile(script).eval());
		} finally {
			// Runs even when an assertion fails, so the server never outlives the test; 0 means no
			// delay.
			http.stop(0);
		}
	}

	@Test
	public void curlWithOnlyDataUrlencodeIsAPostWithItsBody() {
		// Only --data-urlencode, with no -X or -d: the parser is expected to choose POST and join
		// the two pairs with "&", giving "a=1&b=x".
		HttpItem item = (HttpItem) ApiParserFactory.getParser("CURL").parse("curl 'http://localhost/f' --data-urlencode 'a=1' --data-urlencode 'b=x'");
		assertEquals("POST", item.getHttpMethod());
		assertEquals("a=1&b=x", item.getData());
	}

	@Test
	public void xdmExportBecomesAnApiModel() {
		// Three declared parameters: number (string, required, with a description), qty (int) and
		// bill (structure with no declared children).
		String params = "[{\"name\":\"number\",\"type\":\"string\",\"isRequired\":\"true\",\"description\":\"编码\"},"
				+ "{\"name\":\"qty\",\"type\":\"int\",\"isRequired\":\"false\"},{\"name\":\"bill\",\"type\":\"structure\"}]";
		String out = "[{\"name\":\"optStatus\",\"type\":\"int\"}]";
		com.alibaba.fastjson.JSONObject j = new com.alibaba.fastjson.JSONObject(true);
		j.put("name", "查询");
		j.put("nameEn", "queryBill");
		j.put("description", "d");
		j.put("requestUrl", "http://x/publicservices/api/bill/query?curPage=1&pageSize=10");
		j.put("requestMethod", "post");
		j.put("requestParameters", params);
		j.put("requestExample", "{\"number\":\"A1\",\"qty\":2,\"bill\":{\"amount\":1.5}}");
		j.put("responseParameters", out);
		j.put("responseExample", "{\"optStatus\":0}");
		ApiModel m = (ApiModel) ApiParserFactory.getParser("XDM").parse(j.toJSONString());
		assertEquals("queryBill", m.getNumber());
		// The expected URL keeps the upper-cased method and the query string but drops the host
		// and the publicservices/api part of the path.
		assertEquals("POST://bill/query?curPage=1&pageSize=10", m.getUrl());
		List<ApiParam> in = m.getInputs();
		// Five inputs: the three declared ones, then curPage and pageSize from the URL's query
		// string, curPage coming fourth.
		assertEquals(5, in.size());
		assertEquals(IscFieldType.STRING, in.get(0).getIscFieldType());
		assertTrue(in.get(0).isRequired());
		assertEquals("编码", in.get(0).getDesc());
		assertEquals(IscFieldType.INT, in.get(1).getIscFieldType());
		assertEquals(IscFieldType.STRUCT, in.get(2).getIscFieldType());
		// bill declares no children, so its child and its DECIMAL type can only come from the
		// request example, where amount is 1.5.
		assertEquals(IscFieldType.DECIMAL, in.get(2).getChildParams().get(0).getIscFieldType());
		assertEquals("curPage", in.get(3).getName());
		assertEquals("optStatus", m.getOutputs().get(0).getName());
	}

	@Test
	public void wsdlOperationsAndParameterTrees() {
		// A document/literal WSDL with one operation add: input element add with an int a and a
		// string tags that may be absent or repeat, output addResponse with an int sum.
		String wsdl = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
				+ " xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:t' targetNamespace='urn:t'>"
				+ "<types><xs:schema targetNamespace='urn:t' elementFormDefault='qualified'>"
				+ "<xs:element name='add'><xs:complexType><xs:sequence><xs:element name='a' type='xs:int'/>"
				+ "<xs:element name='tags' type='xs:string' minOccurs='0' maxOccurs='unbounded'/></xs:sequence></xs:complexType></xs:element>"
				+ "<xs:element name='addResponse'><xs:complexType><xs:sequence><xs:element name='sum' type='xs:int'/></xs:sequence></xs:complexType></xs:element>"
				+ "</xs:schema></types>"
				+ "<message name='addIn'><part name='p' element='t:add'/></message><message name='addOut'><part name='p' element='t:addResponse'/></message>"
				+ "<portType name='Calc'><operation name='add'><input message='t:addIn'/><output message='t:addOut'/></operation></portType>"
				+ "<binding name='CalcB' type='t:Calc'><soap:binding transport='http://schemas.xmlsoap.org/soap/http'/>"
				+ "<operation name='add'><soap:operation soapAction='add'/><input><soap:body use='literal'/></input><output><soap:body use='literal'/></output></operation></binding>"
				+ "<service name='CalcService'><port name='CalcPort' binding='t:CalcB'><soap:address location='http://localhost/calc'/></port></service></definitions>";
		// The map is keyed by operation name, so "add" finds the operation of both portType and
		// binding.
		WsdlOperation op = WsdlUtil.parseByContent(wsdl).getOperationInfoMap().get("add");
		assertEquals("urn:t", op.getTargetNamespace());
		WsdlParameter in = op.getInputParam();
		// The input parameter is the wrapper element add, a STRUCT whose children keep the
		// sequence order: a first, tags second.
		assertEquals(IscFieldType.STRUCT, in.getIscFieldType());
		assertEquals("a", in.getChildParams().get(0).getName());
		assertEquals(IscFieldType.INT, in.getChildParams().get(0).getIscFieldType());
		WsdlParameter tags = in.getChildParams().get(1);
		// minOccurs='0' is expected to make tags nullable and maxOccurs='unbounded' to make it an
		// array.
		assertTrue(tags.isArray() && tags.isNullable());
		assertEquals("sum", op.getOutputParam().getChildParams().get(0).getName());
	}
}
