/*
 * Backs the script function $action2. It makes the same single-record action call as $action, but
 * passes an extra parameter map to the matching doBizAction overload. The result map has the same
 * id, type and $entry_mapping keys.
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

public class InvokeActionWithParams implements NativeFunction {

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		String entity = D.s(args[1]);
		List<String> actions = (List<String>) args[2];
		Map<String, Object> data = (Map<String, Object>) args[3];
		Map<String, List<String>> judgeFields = (Map<String, List<String>>) args[4];
		// Unlike $action, the proxy user slot is always read and a seventh argument is required;
		// fewer than seven arguments throw ArrayIndexOutOfBoundsException.
		String proxy_user = D.s(args[5]);
		Map<String, Object> params = (Map<String, Object>) args[6];
		Response response = cn.getFactory().doBizAction(cn, entity, data, judgeFields, actions, params, proxy_user);
		Map<String, Object> result = new HashMap<String, Object>(2);
		result.put("id", response.getId());
		result.put("type", response.getType().name());
		result.put("$entry_mapping", response.getEntryMappings());
		return result;
	}

	@Override
	public String name() {
		return "$action2";
	}

}
