/*
 * Builds form-encoded bodies and query strings: xFormEncode flattens a map into key=value pairs
 * with UTF-8 percent-encoding, and mergeToURL appends such a query to a URL with the right
 * separator.
 */
package kd.isc.iscb.util.script.misc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;

import kd.isc.iscb.util.script.core.Ops;

public final class HttpUtil {
	private HttpUtil() {
	}

	/** A Map as k=v&amp;k2=v2 (URL-encoded UTF-8, a collection value repeats its key); other values as text. */
	@SuppressWarnings("rawtypes")
	public static String xFormEncode(Object data) {
		if (data == null) {
			return null;
		}
		if (!(data instanceof Map)) {
			return Ops.str(data);
		}
		StringBuilder s = new StringBuilder();
		for (Object o : ((Map) data).entrySet()) {
			Map.Entry e = (Map.Entry) o;
			Object v = e.getValue();
			// A non-collection value is wrapped as a one-item list, so {a:[1,2], b:3} gives
			// a=1&a=2&b=3, and an empty collection adds nothing for its key.
			for (Object item : v instanceof Collection ? (Collection) v : java.util.Collections.singletonList(v)) {
				if (s.length() > 0) {
					s.append('&');
				}
				// A null item still emits its key, as k= with an empty value.
				s.append(encode(String.valueOf(e.getKey()))).append('=').append(item == null ? "" : encode(Ops.str(item)));
			}
		}
		return s.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String mergeToURL(String url, String query) {
		if (query == null || query.isEmpty()) {
			return url;
		}
		// With no ? yet, ? is added; a URL already ending in ? or & gets nothing; otherwise &
		// joins, so a?x=1 plus y=2 gives a?x=1&y=2.
		return url + (url.indexOf('?') < 0 ? '?' : url.endsWith("?") || url.endsWith("&") ? "" : '&') + query;
	}
}
