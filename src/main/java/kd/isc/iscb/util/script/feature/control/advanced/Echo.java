/*
 * Implements the script function echo. A single argument is logged as it is, while several are
 * logged as the whole argument array, with text rendered by Throw.toMessage.
 */
package kd.isc.iscb.util.script.feature.control.advanced;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.LifeScriptContext;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.feature.control.loop.Throw;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

/** echo(value): writes the value to the script log and, while a debugger listens, to the debug log. */
public class Echo implements NativeFunction {
	public String name() {
		return "echo";
	}

	public Object call(ScriptContext ctx, Object[] args) {
		Object v = args.length == 1 ? args[0] : args;
		LoggerFactory lf = LoggerFactory.REF.get();
		if (lf != null) {
			lf.getLogger(Echo.class).echo(Throw.toMessage(v));
		}
		DebugCoordinator dc = DebugCoordinator.REF.get();
		// Debug output needs an installed coordinator with logging on and a LifeScriptContext
		// bound to a program. That lets it report the program's reader and current line.
		if (dc != null && ctx instanceof LifeScriptContext && dc.isLoggerEnabled()) {
			LifeScriptContext c = (LifeScriptContext) ctx;
			if (c.getProgram() != null) {
				dc.info(c.getProgram().getReader(), c.getLine(), v);
			}
		}
		return null;
	}
}
