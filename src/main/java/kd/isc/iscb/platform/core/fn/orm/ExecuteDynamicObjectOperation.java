/*
 * The execute script function runs a named action on DynamicObject data through ConnectorUtil. A
 * single object goes to doAction, while an array or a collection goes to doBatchAction.
 */
package kd.isc.iscb.platform.core.fn.orm;

import java.util.Collection;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

class ExecuteDynamicObjectOperation implements NativeFunction {

	@Override
	public String name() {
		return "execute";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// The argument count is not checked, so fewer than two arguments throw
		// ArrayIndexOutOfBoundsException before any type test.
		Object o = args[0];
		String action = D.s(args[1]);
		if (o instanceof DynamicObject) {
			return ConnectorUtil.doAction((DynamicObject) o, action);
		}
		if (o instanceof DynamicObject[]) {
			return ConnectorUtil.doBatchAction((DynamicObject[]) o, action);
		}
		if (o instanceof Collection<?>) {
			// The collection is copied into an array first; an element that is not a DynamicObject
			// makes toArray throw ArrayStoreException.
			return ConnectorUtil.doBatchAction(((Collection<DynamicObject>) o).toArray(new DynamicObject[0]), action);
		}
		// Reached by null and by any type other than the three handled above.
		throw new UnsupportedOperationException();
	}

}
