/*
 * The get script function loads one record of the named entity by id through
 * BusinessDataServiceHelper.loadSingle. The fields loaded can be narrowed by an optional third
 * argument.
 */
package kd.isc.iscb.platform.core.fn.orm;

import javax.script.ScriptContext;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

class GetDynamicObject implements NativeFunction {

	@Override
	public String name() {
		return "get";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String entity = (String) args[0];
		Object id = args[1];
		// With only two arguments, or when the converted third argument is null, the overload
		// without selectors is used; the entity argument must already be a String, or the cast
		// fails.
		String selectors = args.length < 3 ? null : D.s(args[2]);
		if (selectors == null) {
			return BusinessDataServiceHelper.loadSingle(id, entity);
		} else {
			return BusinessDataServiceHelper.loadSingle(id, entity, selectors);
		}
	}

}
