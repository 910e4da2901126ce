/*
 * The read script function passes an entity name, an id and a map of requirements to
 * DynamicObjectReader.read and returns its result unchanged.
 */
package kd.isc.iscb.platform.core.fn.orm;

import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.self.DynamicObjectReader;
import kd.isc.iscb.util.script.core.NativeFunction;

class ReadDynamicObject implements NativeFunction {

	@Override
	public String name() {
		return "read";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String entity = (String) args[0];
		Object id = args[1];
		// A third argument is required; a shorter array throws ArrayIndexOutOfBoundsException, and
		// a non-Map value throws ClassCastException.
		Map<String, Object> requires = (Map<String, Object>) args[2];
		return DynamicObjectReader.read(entity, id, requires);
	}

}
