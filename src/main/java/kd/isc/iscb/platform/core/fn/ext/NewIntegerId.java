/*
 * Script function NewIntegerId: it returns the next long ID from IDService and ignores its
 * arguments.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.bos.id.IDService;
import kd.isc.iscb.util.script.core.NativeFunction;

/** NewIntegerId(): 新的长整型ID */
public class NewIntegerId implements NativeFunction {
	@Override
	public String name() {
		return "NewIntegerId";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return IDService.get().genLongId();
	}
}
