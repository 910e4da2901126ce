/*
 * Registers the MapToURLEncodeString script function and leaves all encoding to Util.encode.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.script.core.NativeFunction;

/** MapToURLEncodeString(map): k1=v1&k2=v2 (UTF-8编码, 已含%的部分不再编码); null 得 "" */
public class MapToURLEncodeString implements NativeFunction {
	@Override
	public String name() {
		return "MapToURLEncodeString";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Object map = args.length == 0 ? null : args[0];
		// The argument is cast unchecked, so a value that is not a map fails with
		// ClassCastException.
		return map == null ? "" : Util.encode((Map<String, Object>) map);
	}
}
