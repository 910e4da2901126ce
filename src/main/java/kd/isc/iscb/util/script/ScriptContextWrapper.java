/*
 * Adapts a javax.script ScriptContext to the engine's Context interface. Reads search every scope
 * of the context. Writes go only to engine scope and are refused when the wrapper is built
 * read-only.
 */
package kd.isc.iscb.util.script;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.context.Context;

/** A Context over a ScriptContext (e.g. to evaluate watch expressions in a suspended script). */
public class ScriptContextWrapper implements Context {
	private final ScriptContext ctx;
	private final boolean readOnly;

	public ScriptContextWrapper(ScriptContext ctx, boolean readOnly) {
		this.ctx = ctx;
		this.readOnly = readOnly;
	}

	public Object get(String name) {
		return ctx.getAttribute(name);
	}

	public boolean set(String name, Object value) {
		if (readOnly) {
			return false;
		}
		ctx.setAttribute(name, value, ScriptContext.ENGINE_SCOPE);
		return true;
	}

	public boolean contains(String name) {
		// getAttributesScope gives -1 when no scope defines the name, so a name bound to null
		// still counts as present.
		return ctx.getAttributesScope(name) != -1;
	}
}
