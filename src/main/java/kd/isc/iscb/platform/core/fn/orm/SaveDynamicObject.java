/*
 * The save script function persists one DynamicObject, an array of them or a collection of them
 * through SaveServiceHelper.save. Any other value, including null, throws
 * UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.fn.orm;

import java.util.Collection;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.script.core.NativeFunction;

class SaveDynamicObject implements NativeFunction {

	@Override
	public String name() {
		return "save";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Object o = args[0];
		if (o instanceof DynamicObject) {
			// A single object is wrapped in a one-element array, and only element zero of the
			// returned array is given back, so the script receives one result instead of an array.
			return SaveServiceHelper.save(new DynamicObject[] { (DynamicObject) o })[0];
		}
		if (o instanceof DynamicObject[]) {
			return SaveServiceHelper.save((DynamicObject[]) o);
		}
		if (o instanceof Collection<?>) {
			return SaveServiceHelper.save(((Collection<DynamicObject>) o).toArray(new DynamicObject[0]));
		}
		throw new UnsupportedOperationException();
	}
}
