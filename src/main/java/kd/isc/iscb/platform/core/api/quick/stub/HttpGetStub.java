/*
 * Script function registered as HttpGet. Argument 1 is form-encoded, cookies come from argument 3
 * and headers from argument 4. The result goes to HttpRecorder as an HttpItem with method GET, and
 * an empty map is returned.
 */
package kd.isc.iscb.platform.core.api.quick.stub;

import java.util.Collections;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.misc.HttpHeaderUtil;
import kd.isc.iscb.util.script.misc.HttpUtil;

public class HttpGetStub implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String data = HttpUtil.xFormEncode(args[1]);
		// The encoded data is merged into the URL from argument 0 and is also kept as the item's
		// body, so it appears in both places.
		String url = HttpUtil.mergeToURL(D.s(args[0]), data);
		Map<String, Object> cookies = HttpHeaderUtil.copyHeaders(args, 3);
		Map<String, Object> headers = HttpHeaderUtil.copyHeaders(args, 4);
		HttpRecorder.addHttpItem(new HttpItem(url, cookies, headers, data, "GET"));
		return Collections.emptyMap();
	}

	@Override
	public String name() {
		return "HttpGet";
	}

	public String toString() {
		return name();
	}
}
