/*
 * Backs the script function $service, which calls a named service on a connection through
 * ServiceUtil.innerCallService and returns its result unchanged. The call runs inside
 * TraceStack.run as an EXE_RPC task labelled with the service name, so each service call made from
 * a script appears in the trace.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.ServiceUtil;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.trace.TraceTask;

public class InvokeService implements NativeFunction {

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// These locals are final because the anonymous TraceTask below captures them.
		final ConnectionWrapper cn = (ConnectionWrapper) args[0];
		final String service = D.s(args[1]);
		final Map<String, Object> params = (Map<String, Object>) args[2];
		final String proxy_user = args.length == 4 ? D.s(args[3]) : null;
		// 用于记录代码中使用api调用的情况
		return TraceStack.run(TraceType.EXE_RPC, service, 0L, new TraceTask() {
			@Override
			public Object invoke() {
				return ServiceUtil.innerCallService(cn, service, params, proxy_user);
			}
		});
	}
	
	@Override
	public String name() {
		return "$service";
	}

}
