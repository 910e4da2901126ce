/*
 * Script-callable function named $service: it takes a service name from the first argument and a
 * parameter map from the second, then calls ServiceUtil.innerCallService with the stored
 * connection and proxy user inside a TraceStack EXE_RPC trace labelled with the service name.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.trace.TraceTask;

public final class ServiceInvoker implements NativeFunction {
	private final ConnectionWrapper cn;
	private final String proxy_user;

	public ServiceInvoker(ConnectionWrapper cn, String proxy_user) {
		this.cn = cn;
		this.proxy_user = proxy_user;
	}

	@SuppressWarnings("unchecked")
	public Object call(ScriptContext ctx, Object[] args) {
		// Needs at least two arguments, and the second must be a Map or the cast fails.
		final String service = D.s(args[0]);
		final Map<String, Object> params = (Map<String, Object>) args[1];
		return TraceStack.run(TraceType.EXE_RPC, service, 0L,
				new TraceTask() {
					public Object invoke() {
						return ServiceUtil.innerCallService(cn, service, params, proxy_user);
					}
				});
	}

	public String name() {
		return "$service";
	}
}
