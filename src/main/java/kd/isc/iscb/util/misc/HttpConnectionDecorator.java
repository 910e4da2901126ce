/*
 * Both hooks share one cookie map: the values a response sets are written back into it, so a
 * decorator used across calls sends them again with the next request.
 */
package kd.isc.iscb.util.misc;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * Sends the given headers and cookies with a request and keeps the cookies that the response sets.
 */
public class HttpConnectionDecorator implements NetUtil.ConnectionDecorator {

	private final Map<Object, Object> cookies;
	private final Map<String, Object> headers;

	public HttpConnectionDecorator(Map<Object, Object> cookies, Map<String, Object> headers) {
		this.cookies = cookies;
		this.headers = headers;
	}

	@Override
	public void beforeSubmit(HttpURLConnection http) {
		if (headers != null) {
			for (Map.Entry<String, Object> e : headers.entrySet()) {
				if (e.getValue() != null) {
					http.setRequestProperty(e.getKey(), D.s(e.getValue()));
				}
			}
		}
		if (cookies != null && !cookies.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<Object, Object> e : cookies.entrySet()) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(e.getKey()).append('=').append(D.s(e.getValue()));
			}
			// Set after the headers, so it overwrites a Cookie entry given among them; pairs go in
			// map order as k=v; k=v.
			http.setRequestProperty("Cookie", sb.toString());
		}
	}

	@Override
	public void afterSubmit(HttpURLConnection http) {
		List<String> values = http.getHeaderFields().get("Set-Cookie");
		if (cookies == null || values == null) {
			return;
		}
		for (String v : values) {
			int end = v.indexOf(';');
			// Only the name=value before the first ';' is kept, so "sid=abc; Path=/" stores sid →
			// abc; a pair with no '=' or an empty name is skipped.
			String pair = end < 0 ? v : v.substring(0, end);
			int eq = pair.indexOf('=');
			if (eq > 0) {
				cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
	}
}
