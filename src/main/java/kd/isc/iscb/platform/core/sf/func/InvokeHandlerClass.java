/*
 * Backs the script function InvokeHandlerClass: it passes one record map and its judge fields to
 * the data handler class named by the second argument, through the connection factory's
 * callDataHandler. It returns the response id, type name and entry mappings in a map.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class InvokeHandlerClass implements NativeFunction {

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		String className = D.s(args[1]);
		Map<String, Object> data = (Map<String, Object>) args[2];
		Map<String, List<String>> judgeFields = (Map<String, List<String>>) args[3];
		// A fifth argument supplies the proxy user; with exactly four arguments it is null.
		String proxy_user = args.length == 5 ? D.s(args[4]) : null;
		Response resp = cn.getFactory().callDataHandler(cn, className, data, judgeFields, proxy_user);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("id", resp.getId());
		result.put("type", resp.getType().name());
		result.put("$entry_mapping", resp.getEntryMappings());
		return result;
	}

	@Override
	public String name() {
		return "InvokeHandlerClass";
	}

}
