package kd.isc.iscb.platform.core.connector.self;

import java.util.Arrays;
import java.util.Collection;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script function invokeMicroService2(service, params): calls a host micro-service by its full name
 * ([xxx://][cloudId.]appId.serviceName.methodName, "@isv" for ISV services); params is a list or array of the
 * arguments (further script arguments are passed as they are when it is not).
 */
public class MicroServiceInvoker2 implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args == null || args.length < 1 || D.s(args[0]) == null) {
			throw new IllegalArgumentException("invokeMicroService2(service, params) 缺少微服务名。");
		}
		Object[] params;
		if (args.length == 2 && args[1] instanceof Collection) {
			params = ((Collection<?>) args[1]).toArray();
		} else if (args.length == 2 && args[1] instanceof Object[]) {
			params = (Object[]) args[1];
		} else {
			params = Arrays.copyOfRange(args, 1, args.length);
		}
		return SelfConnectionFactory.invokeService(D.s(args[0]), params);
	}

	@Override
	public String name() {
		return "invokeMicroService2";
	}
}
