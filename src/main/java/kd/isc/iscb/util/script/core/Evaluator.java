package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

/** A value computed each time a script reads it. */
public interface Evaluator {
	Object eval(ScriptContext ctx);
}
