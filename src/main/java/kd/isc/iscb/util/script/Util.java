package kd.isc.iscb.util.script;

import javax.script.ScriptContext;

public final class Util {
	private Util() {
	}

	/** Reads a variable or system attribute (e.g. "#RUNTIME") of the running context; null if absent. */
	public static Object get(ScriptContext ctx, String name) {
		return ctx.getAttribute(name);
	}
}
