/*
 * Script function registered as HttpInvoke. It takes the URL from argument 0, the body object from
 * argument 1, cookies from argument 2 and headers from argument 3. It records them as an HttpItem
 * through HttpRecorder and returns an empty map.
 */
package kd.isc.iscb.platform.core.api.quick.stub;

import java.util.Collections;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.misc.HttpHeaderUtil;

public class HttpInvokeStub implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String url = D.s(args[0]);
		Object data = args[1];
		Map<String, Object> cookies = HttpHeaderUtil.copyHeaders(args, 2);
		Map<String, Object> headers = HttpHeaderUtil.copyHeaders(args, 3);
		// The body is serialized with Json.toString instead of being form-encoded, and the method
		// stays null because none is passed in.
		HttpRecorder.addHttpItem(new HttpItem(url, cookies, headers, Json.toString(data, true), null));
		return Collections.emptyMap();
	}

	@Override
	public String name() {
		return "HttpInvoke";
	}

	public String toString() {
		return name();
	}
}
