/*
 * Implemented by assignable expressions; set stores a value through the given script context.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

/** An assignable expression. */
public interface Storer {
	void set(ScriptContext ctx, Object value);
}
