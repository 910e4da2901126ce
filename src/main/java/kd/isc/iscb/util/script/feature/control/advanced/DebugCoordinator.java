/*
 * Running scripts reach the debugger through the single shared instance in REF, which stays null
 * until one is installed. Echo checks isLoggerEnabled before passing values to info.
 */
package kd.isc.iscb.util.script.feature.control.advanced;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.parser.ScriptReader;

/** Debugger hooks called by running scripts. */
public interface DebugCoordinator {
	AtomicReference<DebugCoordinator> REF = new AtomicReference<DebugCoordinator>();

	boolean isDebuggerEnabled();

	boolean isLoggerEnabled();

	void info(ScriptReader reader, int line, Object value);

	void handleBreakpoint(ScriptReader reader, int line, ScriptContext ctx, Set<Integer> breakpoints);
}
