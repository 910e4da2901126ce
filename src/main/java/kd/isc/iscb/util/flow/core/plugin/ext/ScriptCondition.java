package kd.isc.iscb.util.flow.core.plugin.ext;

import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.script.Script;

/** The condition of a transition: a script evaluated with the source execution as context. */
public class ScriptCondition {
	private final Script script;

	public ScriptCondition(String text, Map<String, Object> ctx) {
		this.script = Script.compile(text, ctx);
	}

	public boolean test(Execution e) {
		return D.x(script.eval(e));
	}

	@Override
	public String toString() {
		return script.toString();
	}
}
