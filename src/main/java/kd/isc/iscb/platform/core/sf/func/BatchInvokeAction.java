/*
 * Backs the script function $batch_action. It casts six or seven positional arguments and passes
 * the whole record list to the connection factory's doBatchBizAction in one call. It then converts
 * each returned Response into a map: the id goes under the caller's primary-key field name, the
 * response type name under $action, and the entry mappings under $entry_mapping.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class BatchInvokeAction implements NativeFunction {

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		String entity = D.s(args[1]);
		List<Map<String, Object>> dataList = (List<Map<String, Object>>) args[2];
		String pk = D.s(args[3]);
		Map<String, List<String>> judgeFields = (Map<String, List<String>>) args[4];
		String action = D.s(args[5]);
		// The proxy user is read only when exactly seven arguments are given; six or eight
		// arguments leave it null.
		String proxy_user = args.length == 7 ? D.s(args[6]) : null;
		List<Response> responses = cn.getFactory().doBatchBizAction(cn, entity, dataList, pk, judgeFields, action, proxy_user);

		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>(responses.size());
        for (Response response : responses) {
        	Map<String, Object> result = new HashMap<String, Object>(8);
			result.put(pk, response.getId());
			result.put("$action", response.getType().name());
			result.put("$entry_mapping", response.getEntryMappings());
			// The error key is added only when the response carries a message, so scripts must
			// test whether it is present.
			if (response.getErrorMessage() != null) {
				result.put("$error_message", response.getErrorMessage());
			}
			results.add(result);
		}
		return results;
	}

	@Override
	public String name() {
		return "$batch_action";
	}

}
