package kd.isc.iscb.util.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Network helpers: HTTP calls through java.net and the identity of this server.
 */
public final class NetUtil {

	/** Default connect and read timeout of HTTP calls, in milliseconds. */
	public static final int TIMEOUT = 60000;

	/** Hooks around an HTTP request: set headers or cookies before, read them after. */
	public interface ConnectionDecorator {
		void beforeSubmit(HttpURLConnection http);

		void afterSubmit(HttpURLConnection http);
	}

	private static volatile String serverId;

	private NetUtil() {
	}

	/** This JVM on this machine: "ip@pid". */
	public static String getServerId() {
		String id = serverId;
		if (id == null) {
			String name = ManagementFactory.getRuntimeMXBean().getName();
			int i = name.indexOf('@');
			id = getLocalAddress() + '@' + (i > 0 ? name.substring(0, i) : name);
			serverId = id;
		}
		return id;
	}

	/** The first site-local IPv4 address of this machine, else the local host's address. */
	public static String getLocalAddress() {
		List<String> list = getIpAddresses();
		if (!list.isEmpty()) {
			return list.get(0);
		}
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (IOException e) {
			return "127.0.0.1";
		}
	}

	/** The IPv4 addresses of the interfaces that are up, loopback excluded, site-local ones first. */
	public static List<String> getIpAddresses() {
		List<String> local = new ArrayList<String>();
		List<String> other = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface ni : nis == null ? Collections.<NetworkInterface> emptyList() : Collections.list(nis)) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a.getAddress().length == 4) {
						(a.isSiteLocalAddress() ? local : other).add(a.getHostAddress());
					}
				}
			}
		} catch (IOException e) {
			throw D.e(e);
		}
		local.addAll(other);
		return local;
	}

	/** POSTs params as JSON (UTF-8) and returns the response parsed as JSON (or its text when it is not JSON). */
	public static Object httpInvoke(String url, Object params) {
		return httpInvoke(url, params, "UTF-8", null);
	}

	public static Object httpInvoke(String url, Object params, String charset, ConnectionDecorator decorator) {
		byte[] body = Json.toString(params).getBytes(java.nio.charset.Charset.forName(charset));
		InputStream in = httpAccess(url, "POST", body, "application/json;charset=" + charset, decorator, TIMEOUT);
		String text = readText(new InputStreamReader(in, java.nio.charset.Charset.forName(charset)));
		try {
			return Json.toObject(text);
		} catch (RuntimeException e) {
			return text;
		}
	}

	/** Like httpInvoke with UTF-8: the caller gets the parsed response. */
	public static Object asyncHttpInvoke(String url, Object params) {
		return httpInvoke(url, params, "UTF-8", null);
	}

	public static Object asyncHttpInvoke(String url, Object params, ConnectionDecorator decorator) {
		return httpInvoke(url, params, "UTF-8", decorator);
	}

	/**
	 * Sends a request and returns the response body. An HTTP status of 400 or above is an error whose message
	 * holds the response text.
	 */
	public static InputStream httpAccess(String url, String method, byte[] body, String contentType,
			ConnectionDecorator decorator, int timeout) {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			http.setConnectTimeout(timeout);
			http.setReadTimeout(timeout);
			http.setRequestMethod(method);
			http.setInstanceFollowRedirects(true);
			if (contentType != null) {
				http.setRequestProperty("Content-Type", contentType);
			}
			if (decorator != null) {
				decorator.beforeSubmit(http);
			}
			boolean output = body != null && body.length > 0 && !"GET".equalsIgnoreCase(method);
			if (output) {
				http.setDoOutput(true);
				OutputStream out = http.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int code = http.getResponseCode();
			if (decorator != null) {
				decorator.afterSubmit(http);
			}
			if (code >= 400) {
				InputStream err = http.getErrorStream();
				String text = err == null ? "" : readText(err);
				throw new IscBizException("HTTP " + code + "（" + url + "）：" + StringUtil.trim(text, 2000));
			}
			return http.getInputStream();
		} catch (IOException e) {
			throw new IscBizException("访问“" + url + "”失败：" + StringUtil.getMessage(e), e);
		}
	}

	public static Reader httpGet(String url, String charset) {
		InputStream in = httpAccess(url, "GET", null, null, null, TIMEOUT);
		return new InputStreamReader(in, java.nio.charset.Charset.forName(charset));
	}

	public static String httpRead(String url, String charset) {
		return readText(httpGet(url, charset));
	}

	/** Reads the whole stream as UTF-8 text and closes it. */
	public static String readText(InputStream in) {
		try {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
					out.write(buf, 0, n);
				}
				return new String(out.toByteArray(), D.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw CommonError.INPUT_READER_FAILURE.wrap(e);
		}
	}

	/** Reads the whole text and closes the reader. */
	public static String readText(Reader reader) {
		try {
			try {
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[4096];
				for (int n = reader.read(buf); n >= 0; n = reader.read(buf)) {
					sb.append(buf, 0, n);
				}
				return sb.toString();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw CommonError.INPUT_READER_FAILURE.wrap(e);
		}
	}
}
