package kd.isc.iscb.platform.core.dc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 批量目标脚本中的 $batch_action(entity, rows, pk, judgeFields, action[, params])，使用目标连接。
 */
public class BatchActionInvoker implements NativeFunction {

	private final ConnectionWrapper cn;
	private final String proxyUser;

	public BatchActionInvoker(ConnectionWrapper cn, String proxyUser) {
		this.cn = cn;
		this.proxyUser = proxyUser;
	}

	/**
	 * Positional arguments: entity, rows, pk, judgeFields, action and an optional params map.
	 * Fewer than five arguments fail on the array index.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String entity = D.s(args[0]);
		List<Map<String, Object>> rows = (List<Map<String, Object>>) args[1];
		String pk = D.s(args[2]);
		Map<String, List<String>> judgeFields = (Map<String, List<String>>) args[3];
		String action = D.s(args[4]);
		Map<String, Object> params = args.length > 5 ? (Map<String, Object>) args[5] : null;
		List<Response> responses = cn.getFactory().doBatchBizAction(cn, entity, rows, pk, judgeFields, action, params, proxyUser);
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>(responses.size());
		for (Response response : responses) {
			Map<String, Object> result = new HashMap<String, Object>(8);
			// The id goes under the caller's own pk name, so results can be matched back to their
			// rows. $error_message is added only when the response has one.
			result.put(pk, response.getId());
			result.put("$action", response.getType().name());
			result.put("$entry_mapping", response.getEntryMappings());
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
