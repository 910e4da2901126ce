/*
 * Chooses a body format from a content type. For each format it supplies a script line that sets
 * dataStr from $body and a parser that turns a string back into a map. JSON is parsed by fastjson
 * and XML and URL-encoded bodies by Util, while DEFAULT sets dataStr to null and parses to null.
 */
package kd.isc.iscb.platform.core.api.webapi;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.Map;

public enum FormatType {

	JSON {
		@Override
		public String genScript() {
			StringBuilder sb = new StringBuilder();
			sb.append("//将请求体数据转换为JSON串\n");
			sb.append("var dataStr = String.FormatJson($body);\n");
			return sb.toString();
		}

		@Override
		public Map<String, Object> parse(String str) {
			// OrderedField keeps the map's keys in the order they appear in the text.
			return com.alibaba.fastjson.JSON.parseObject(str, new TypeReference<Map<String, Object>>() {
			}, Feature.OrderedField);
		}
	},

	XML {
		@Override
		public String genScript() {
			StringBuilder sb = new StringBuilder();
			sb.append("//将请求体数据转换为XML字符串\n");
			sb.append("var dataStr = String(String.json2Xml($body));\n");
			return sb.toString();
		}

		@Override
		public Map<String, Object> parse(String str) {
			return Util.xmlToMap(str);
		}
	},

	URLENCODE {
		@Override
		public String genScript() {
			StringBuilder sb = new StringBuilder();
			sb.append("//将请求体数据转换为urlencode字符串\n");
			sb.append("var dataStr = MapToURLEncodeString($body);\n");
			return sb.toString();
		}

		@Override
		public Map<String, Object> parse(String str) {
			return Util.initUrlParamMap(str);
		}
	},

	DEFAULT {
		@Override
		public String genScript() {
			StringBuilder sb = new StringBuilder();
			sb.append("var dataStr = null;\n");
			return sb.toString();
		}

		@Override
		public Map<String, Object> parse(String str) {
			return null;
		}
	};

	public abstract String genScript();

	public abstract Map<String, Object> parse(String str);

	/**
	 * Plain case-sensitive substring tests in this order: null gives DEFAULT, "application/json"
	 * gives JSON, "text/xml" gives XML, and anything unmatched, such as "text/plain", falls back
	 * to URLENCODE.
	 */
	public static FormatType getFormatTypeByContentType(String str) {
		if (str == null) {
			return DEFAULT;
		}
		if (str.contains("json")) {
			return JSON;
		}
		if (str.contains("x-www-form-urlencoded")) {
			return URLENCODE;
		}
		if (str.contains("xml")) {
			return XML;
		}
		return URLENCODE;
	}

}
