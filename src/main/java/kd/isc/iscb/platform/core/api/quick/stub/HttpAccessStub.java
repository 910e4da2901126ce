/*
 * Script-callable function registered as HttpAccess. It reads the URL and method from the first
 * two arguments and form-encodes argument 2 as the body. It copies cookies from argument 4 and
 * headers from argument 5, then hands everything to HttpRecorder as an HttpItem.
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

public class HttpAccessStub implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String url = D.s(args[0]);
		String method = D.s(args[1]);
		String data = HttpUtil.xFormEncode(args[2]);
		Map<String, Object> cookies = HttpHeaderUtil.copyHeaders(args, 4);
		Map<String, Object> headers = HttpHeaderUtil.copyHeaders(args, 5);
		HttpRecorder.addHttpItem(new HttpItem(url, cookies, headers, data, method));
		// Callers always get an immutable empty map back.
		return Collections.emptyMap();
	}

	@Override
	public String name() {
		return "HttpAccess";
	}

	public String toString() {
		return name();
	}
}
