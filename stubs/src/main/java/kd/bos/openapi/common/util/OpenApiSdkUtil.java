// Stand-in for the host platform's API (kd.bos): calls an open API of this host through its HTTP gateway: POST of the JSON body to
// <UrlService.getDomainContextUrl()>/kapi/<apiUrl> (or to apiUrl itself when it is absolute); returns the parsed JSON answer.
package kd.bos.openapi.common.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.url.UrlService;

public class OpenApiSdkUtil {
	public static Object invoke(String apiUrl, Map<String, Object> params, Map<String, String> header) {
		return post(apiUrl, params, header);
	}

	public static Object query(String apiUrl, Map<String, Object> params, int pageSize, int pageNo) {
		Map<String, Object> body = new HashMap<>();
		body.put("data", params);
		body.put("pageSize", pageSize);
		body.put("pageNo", pageNo);
		return post(apiUrl, body, null);
	}

	private static Object post(String apiUrl, Map<String, Object> body, Map<String, String> header) {
		String url = apiUrl.startsWith("http") ? apiUrl : UrlService.getDomainContextUrl() + "/kapi/" + apiUrl.replaceFirst("^/+", "").replaceFirst("^kapi/", "");
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			if (header != null) {
				header.forEach(c::setRequestProperty);
			}
			try (OutputStream out = c.getOutputStream()) {
				out.write(JSON.toJSONString(body == null ? new HashMap<>() : body).getBytes(StandardCharsets.UTF_8));
			}
			int code = c.getResponseCode();
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; in != null && (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
			if (code >= 400) {
				throw new IllegalStateException("open API " + url + " answered HTTP " + code + ": " + text);
			}
			return JSON.parse(text);
		} catch (java.io.IOException e) {
			throw new IllegalStateException("open API " + url + " failed: " + e.getMessage(), e);
		}
	}
}
