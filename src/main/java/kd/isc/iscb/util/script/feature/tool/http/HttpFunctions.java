/*
 * Provides four HTTP script functions as instances of one class that branch on their name in call.
 * Every branch funnels into send. send encodes the data, opens an HttpURLConnection, applies
 * headers and cookies, and writes the body. It returns a map of status code, decoded result,
 * headers and response cookies. HttpAccess returns that map whole, and HttpGet and HttpPost pass
 * it through body. HttpInvoke sends JSON and parses a JSON-looking answer.
 */
package kd.isc.iscb.util.script.feature.tool.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Ops;
import kd.isc.iscb.util.script.misc.HttpHeaderUtil;
import kd.isc.iscb.util.script.misc.HttpUtil;

/**
 * HTTP client functions:
 * HttpAccess(url, method, data, charset, cookies, headers[, timeoutSeconds]) gives {result, code, headers, cookies};
 * HttpGet(url, params, charset, cookies, headers) and HttpPost(url, params, charset, cookies, headers) give the body;
 * HttpInvoke(url, data, cookies, headers) posts data as JSON and gives the parsed JSON answer.
 */
public final class HttpFunctions implements NativeFunction {
	private final String name;

	private HttpFunctions(String name) {
		this.name = name;
	}

	public static List<Identifier> all() {
		return Arrays.<Identifier>asList(new HttpFunctions("HttpAccess"), new HttpFunctions("HttpGet"),
				new HttpFunctions("HttpPost"), new HttpFunctions("HttpInvoke"));
	}

	public String name() {
		return name;
	}

	public Object call(ScriptContext ctx, Object[] args) {
		String url = Ops.str(arg(args, 0));
		switch (name) {
		case "HttpAccess": {
			// The method defaults to GET and is upper-cased, and the timeout defaults to 60
			// seconds. HttpAccess data sits at index 2, unlike HttpGet and HttpPost, which take it
			// at index 1.
			String method = arg(args, 1) == null ? "GET" : Ops.str(args[1]).toUpperCase();
			int timeout = arg(args, 6) == null ? 60 : Ops.num(args[6]).intValue();
			return send(url, method, arg(args, 2), charset(arg(args, 3)), HttpHeaderUtil.copyHeaders(args, 4),
					HttpHeaderUtil.copyHeaders(args, 5), timeout);
		}
		case "HttpGet":
			return body(send(url, "GET", arg(args, 1), charset(arg(args, 2)), HttpHeaderUtil.copyHeaders(args, 3),
					HttpHeaderUtil.copyHeaders(args, 4), 60));
		case "HttpPost":
			return body(send(url, "POST", arg(args, 1), charset(arg(args, 2)), HttpHeaderUtil.copyHeaders(args, 3),
					HttpHeaderUtil.copyHeaders(args, 4), 60));
		// Reached for HttpInvoke, the only other name that all() creates. Cookies come from
		// argument 2 and headers from argument 3.
		default: {
			Map<String, Object> headers = HttpHeaderUtil.copyHeaders(args, 3);
			if (headers == null) {
				headers = new LinkedHashMap<String, Object>();
			}
			if (!hasHeader(headers, "Content-Type")) {
				headers.put("Content-Type", "application/json;charset=UTF-8");
			}
			// The data is always serialized with Json.toString and sent as UTF-8, so a Map goes
			// out as a JSON object rather than form-encoded.
			String text = (String) body(send(url, "POST", Json.toString(arg(args, 1)), Charset.forName("UTF-8"),
					HttpHeaderUtil.copyHeaders(args, 2), headers, 60));
			String t = text == null ? "" : text.trim();
			// Only a trimmed answer starting with { or [ is parsed. Any other answer is returned
			// as the raw text, including an empty or missing body.
			return t.startsWith("{") || t.startsWith("[") ? Script.parseJson(t) : text;
		}
		}
	}

	private static Object arg(Object[] args, int i) {
		return i < args.length ? args[i] : null;
	}

	private static Charset charset(Object cs) {
		return Charset.forName(cs == null ? "UTF-8" : Ops.str(cs));
	}

	private static boolean hasHeader(Map<String, Object> headers, String name) {
		for (String k : headers.keySet()) {
			if (name.equalsIgnoreCase(k)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * send stores the code as an Integer. Codes of 400 and up raise IllegalStateException carrying
	 * the error body text.
	 */
	private static Object body(Map<String, Object> r) {
		int code = (Integer) r.get("code");
		if (code >= 400) {
			throw new IllegalStateException("HTTP " + code + ": " + r.get("result"));
		}
		return r.get("result");
	}

	/** Sends one request; a Map as data is sent form-encoded (in the URL for GET/DELETE). */
	static Map<String, Object> send(String url, String method, Object data, Charset cs, Map<String, Object> cookies,
			Map<String, Object> headers, int timeoutSeconds) {
		// A Map becomes form-encoded text. For GET and DELETE that text is merged into the URL and
		// no body is written.
		String body = data instanceof Map ? HttpUtil.xFormEncode(data) : data == null ? null : Ops.str(data);
		if (body != null && ("GET".equals(method) || "DELETE".equals(method))) {
			url = HttpUtil.mergeToURL(url, body);
			body = null;
		}
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(escape(url)).openConnection();
			con.setRequestMethod(method);
			// Both timeouts take milliseconds, so the default 60 seconds becomes 60000.
			con.setConnectTimeout(timeoutSeconds * 1000);
			con.setReadTimeout(timeoutSeconds * 1000);
			con.setInstanceFollowRedirects(true);
			if (data instanceof Map && (headers == null || !hasHeader(headers, "Content-Type"))) {
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + cs.name());
			}
			if (headers != null) {
				for (Map.Entry<String, Object> e : headers.entrySet()) {
					if (e.getValue() != null) {
						con.setRequestProperty(e.getKey(), Ops.str(e.getValue()));
					}
				}
			}
			// Cookies are joined into one Cookie header in the map's order, e.g. {a: 1, b: "x"}
			// gives "a=1; b=x".
			if (cookies != null && !cookies.isEmpty()) {
				StringBuilder c = new StringBuilder();
				for (Map.Entry<String, Object> e : cookies.entrySet()) {
					c.append(c.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(Ops.str(e.getValue()));
				}
				con.setRequestProperty("Cookie", c.toString());
			}
			if (body != null) {
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream()) {
					out.write(body.getBytes(cs));
				}
			}
			int code = con.getResponseCode();
			// For error codes the body comes from getErrorStream, which can be null when the
			// server sent none; result is then null.
			InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("code", code);
			r.put("result", in == null ? null : read(in, responseCharset(con.getContentType(), cs)));
			Map<String, Object> h = new LinkedHashMap<String, Object>();
			Map<String, Object> rc = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet()) {
				// HttpURLConnection reports the status line under a null key, which is skipped.
				if (e.getKey() == null) {
					continue;
				}
				h.put(e.getKey(), e.getValue().size() == 1 ? e.getValue().get(0) : e.getValue());
				// Only the leading name=value of each Set-Cookie is kept. "sid=ab; Path=/" gives
				// sid mapped to ab, and a later cookie with the same name overwrites an earlier
				// one.
				if ("Set-Cookie".equalsIgnoreCase(e.getKey())) {
					for (String c : e.getValue()) {
						String pair = c.split(";", 2)[0];
						int i = pair.indexOf('=');
						if (i > 0) {
							rc.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
						}
					}
				}
			}
			r.put("headers", h);
			r.put("cookies", rc);
			con.disconnect();
			return r;
		} catch (IOException e) {
			throw new IllegalStateException(method + " " + url + " failed: " + e.getMessage(), e);
		}
	}

	/** Percent-encodes (UTF-8) what a URL cannot hold as it is (spaces, controls, non-ASCII); '%' escapes stay as they are. */
	private static String escape(String url) {
		// Works on UTF-8 bytes, so "a b" becomes "a%20b" and "é" becomes "%C3%A9"; '%' (0x25) lies
		// in the kept range.
		StringBuilder s = new StringBuilder();
		for (byte b : url.getBytes(Charset.forName("UTF-8"))) {
			int c = b & 0xff;
			if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
				s.append((char) c);
			} else {
				s.append(String.format("%%%02X", c));
			}
		}
		return s.toString();
	}

	private static Charset responseCharset(String contentType, Charset def) {
		if (contentType != null) {
			// The charset parameter is found case-insensitively, cut at the next ';', trimmed and
			// unquoted, so charset="ISO-8859-1" yields ISO-8859-1. An unknown name falls back to
			// the default.
			int i = contentType.toLowerCase().indexOf("charset=");
			if (i >= 0) {
				try {
					return Charset.forName(contentType.substring(i + 8).split(";")[0].trim().replace("\"", ""));
				} catch (RuntimeException e) {
					return def;
				}
			}
		}
		return def;
	}

	private static String read(InputStream in, Charset cs) throws IOException {
		try (InputStream i = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// All bytes are collected before decoding, so a multi-byte character split across two
			// 8 KB chunks still decodes correctly.
			for (int n; (n = i.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), cs);
		}
	}
}
