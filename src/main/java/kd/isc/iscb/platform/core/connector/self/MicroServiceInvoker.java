/*
 * Script function that calls a host micro-service by its cloud, app, service and method names,
 * passing every argument from the fifth onward as the method's arguments.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Arrays;

import javax.script.ScriptContext;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script function invokeMicroService(cloudId, appId, serviceName, methodName, arg...): calls a host micro-service
 * (cloud "bos" = platform services) with the remaining arguments.
 */
public class MicroServiceInvoker implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Fewer than four arguments throw before any service is called.
		if (args == null || args.length < 4) {
			throw new IllegalArgumentException("invokeMicroService(cloudId, appId, serviceName, methodName, ...args) 至少需要4个参数。");
		}
		String cloud = D.s(args[0]);
		String app = D.s(args[1]);
		String service = D.s(args[2]);
		String method = D.s(args[3]);
		Object[] params = Arrays.copyOfRange(args, 4, args.length);
		// A null or "bos" cloud goes to invokeBOSService; any other cloud id goes to
		// invokeBizService with that cloud.
		if (cloud == null || "bos".equals(cloud)) {
			return DispatchServiceHelper.invokeBOSService(app, service, method, params);
		}
		return DispatchServiceHelper.invokeBizService(cloud, app, service, method, params);
	}

	@Override
	public String name() {
		return "invokeMicroService";
	}
}
