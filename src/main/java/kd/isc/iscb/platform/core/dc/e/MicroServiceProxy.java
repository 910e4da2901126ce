/*
 * Script-callable function named mservice that forwards every script argument to the dispatcher
 * for the microservice API given at construction, passing null as the third argument.
 */
package kd.isc.iscb.platform.core.dc.e;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.MicroServiceApiDispatcher;
import kd.isc.iscb.platform.core.cache.data.MicroServiceApi;
import kd.isc.iscb.util.script.core.NativeFunction;

public class MicroServiceProxy implements NativeFunction {
	private MicroServiceApi api;

	public MicroServiceProxy(MicroServiceApi schema) {
		this.api = schema;
	}

	public String name() {
		return "mservice";
	}

	public Object call(ScriptContext ctx, Object[] args) {
		return MicroServiceApiDispatcher.execute(api, args, null);
	}
}
