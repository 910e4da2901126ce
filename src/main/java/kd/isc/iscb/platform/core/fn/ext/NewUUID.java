/*
 * Script function returning a random (version 4) UUID in its 36-character text form; arguments are
 * ignored.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.util.UUID;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

/** NewUUID(): 新的UUID字符串 */
public class NewUUID implements NativeFunction {
	@Override
	public String name() {
		return "NewUUID";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return UUID.randomUUID().toString();
	}
}
