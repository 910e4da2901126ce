package kd.isc.iscb.util.connector.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * The client side of a remote ISC agent. A call is an HTTP POST of a JSON object {command, key, ...arguments} to
 * {@link #getRemoteURL()}; the agent answers {success: true, result} or {success: false, error}. A large result may
 * be kept by the agent and answered as {success: true, handler: {...}}: it is then fetched with the command
 * "load_result" and released with "remove_result".
 */
public abstract class AbstractRemoteContext {

	public abstract String getRemoteURL();

	/** the agent's version */
	public double getVersion() {
		return 1.0;
	}

	/** identifies this client to the agent */
	public String getKey() {
		return getRemoteURL();
	}

	/** sends a command and returns its result */
	public Object invoke(Map<String, Object> data) {
		return loadResult(post(data));
	}

	/** unwraps an answer of the agent: its result, fetched first when the agent kept it */
	@SuppressWarnings("unchecked")
	public Object loadResult(Object result) {
		Map<String, Object> r = check(result);
		Object handler = r.get("handler");
		if (!(handler instanceof Map))
			return r.get("result");
		try {
			Map<String, Object> req = new HashMap<String, Object>();
			req.put("command", "load_result");
			req.put("handler", handler);
			return check(post(req)).get("result");
		} finally {
			removeResult((Map<String, Object>) handler);
		}
	}

	/** releases a result the agent kept */
	public void removeResult(Map<String, Object> handler) {
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("command", "remove_result");
		req.put("handler", handler);
		check(post(req));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> check(Object result) {
		if (!(result instanceof Map))
			throw new IscBizException("远程代理返回了无法识别的结果：" + result);
		Map<String, Object> r = (Map<String, Object>) result;
		if (!D.x(r.get("success")))
			throw new IscBizException("远程代理执行失败：" + r.get("error"));
		return r;
	}

	private Object post(Map<String, Object> data) {
		Map<String, Object> body = new HashMap<String, Object>(data);
		body.put("key", getKey());
		String url = getRemoteURL();
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setConnectTimeout(30000);
			c.setReadTimeout(600000);
			c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(Json.toString(body).getBytes(StandardCharsets.UTF_8));
			out.close();
			int code = c.getResponseCode();
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; in != null && (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			if (in != null)
				in.close();
			String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
			if (code >= 400)
				throw new IscBizException("远程代理（" + url + "）返回HTTP " + code + "：" + text);
			return Json.toObject(text);
		} catch (java.io.IOException e) {
			throw new IscBizException("访问远程代理（" + url + "）失败：" + e.getMessage(), e);
		} finally {
			if (c != null)
				c.disconnect();
		}
	}
}
