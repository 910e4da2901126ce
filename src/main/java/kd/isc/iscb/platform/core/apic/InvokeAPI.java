/*
 * Script function invoke_api calls an API described by an ApiFunction's metadata. Parameters come
 * as a map of named values or a list of positional ones, and an optional caller comes as the third
 * argument. When the data source connection pool is not ready, a pool is created for this call and
 * disposed of afterwards.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * <pre>
 * 即 invoke_api 函数
 * 
 * </pre>
 * 
 */
public class InvokeAPI implements NativeFunction {

	@Override
	public String name() {
		return "invoke_api";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {

		// No length check is made, so fewer than two arguments fails here with an index error.
		ApiFunction fn = (ApiFunction) args[0];
		Object params = args[1];
		// The caller is read only when there are exactly three arguments; any other count gives
		// null.
		String caller = args.length == 3 ? D.s(args[2]) : null;
		if (DataSourceResource.isReady()) {
			return invoke(fn, params, caller);
		} else {
			DataSourceResource.createConnectionPool();
			try {
				return invoke(fn, params, caller);
			} finally {
				// The pool is disposed in finally, so a pool created here never outlives the call,
				// even when the call throws.
				DataSourceResource.disposeConnectionPool();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Object invoke(ApiFunction fn, Object params, String caller) {
		if (params instanceof Map<?, ?>) {
			return IscApicUtil.invoke(fn.getMeta(), (Map<String, Object>) params, caller);
		} else if (params instanceof List<?>) {
			return IscApicUtil.invoke(fn.getMeta(), ((List<?>) params).toArray(), caller);
		} else {
			// Any other parameter shape, null included, is rejected with the value's text as the
			// message.
			throw new IllegalArgumentException(D.s(params));
		}
	}

}
