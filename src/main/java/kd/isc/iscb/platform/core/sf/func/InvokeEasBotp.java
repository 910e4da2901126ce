/*
 * Backs the script function EAS_BOTP, which asks the connection factory's invokeBotp to convert
 * source bills into target bills under the given conversion rule number. Source ids may come as a
 * single string or as a list, and asList turns both into one list before the call. Optional
 * trailing arguments supply the proxy user and an extension map.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 调用EAS的BOTP功能, 实现源单转目标单. <br/>
 * <pre>
 		var targetBill = EAS_BOTP(cn, "PUR_PURCHASEORDER_TACT", "10000230211000", proxy_user) 
			或
		var targetBill = EAS_BOTP(cn, "PUR_PURCHASEORDER_TACT", [ "10000230211000" ], proxy_user) 
			或
		var targetBill = EAS_BOTP(cn, "PUR_PURCHASEORDER_TACT", [ "10000230211000" ], proxy_user,{ 
			"param":"value",  
			"paramotherkey":"paramothervalue"
		}) 
 * </pre>
 */
public class InvokeEasBotp implements NativeFunction {
	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		String botpNumber = D.s(args[1]);
		Object id = args[2];
		List<String> idList = asList(id);

		String proxy_user = null;
		Map<String, Object> extendInfo = null;
		// Three arguments leave both optional values null, four set the proxy user, and five also
		// set the extension map; six or more are treated like three.
		if (args.length == 4) {
			proxy_user = D.s(args[3]);
		} else if (args.length == 5) {
			proxy_user = D.s(args[3]);
			extendInfo = (Map<String, Object>) args[4];
		}
		return cn.getFactory().invokeBotp(cn, botpNumber, idList, proxy_user, extendInfo);
	}

	/**
	 * A single string becomes an immutable one-element list, and a List is passed through without
	 * checking its elements; null or any other type throws IllegalArgumentException with the value
	 * in the message.
	 */
	@SuppressWarnings("unchecked")
	private List<String> asList(Object id) {
		List<String> idList;
		if (id instanceof String) {
			idList = Collections.singletonList((String) id);
		} else if (id instanceof List) {
			idList = (List<String>) id;
		} else {
			throw new IllegalArgumentException("第三个参数应该为不为空的源单id值，而实际传入了:" + id);
		}
		return idList;
	}

	@Override
	public String name() {
		return "EAS_BOTP";
	}
}
