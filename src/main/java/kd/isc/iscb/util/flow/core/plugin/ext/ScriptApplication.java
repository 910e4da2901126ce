package kd.isc.iscb.util.flow.core.plugin.ext;

import java.util.Map;

import javax.script.ScriptException;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.script.Script;

/** Runs a script with the execution as context: flow variables are read and assigned by name. */
public class ScriptApplication implements Application {
	private final Script script;

	public ScriptApplication(String script) throws ScriptException {
		try {
			this.script = Script.compile(script);
		} catch (RuntimeException e) {
			ScriptException se = new ScriptException(e.getMessage());
			se.initCause(e);
			throw se;
		}
	}

	public ScriptApplication(String script, Map<String, Object> ctx) {
		this.script = Script.compile(script, ctx);
	}

	@Override
	public void compile(VariableScope scope) {
		// compiled in the constructor; variables resolve at run time through the execution
	}

	@Override
	public void invoke(Execution e) {
		script.eval(e);
	}

	@Override
	public String toString() {
		return script.toString();
	}
}
