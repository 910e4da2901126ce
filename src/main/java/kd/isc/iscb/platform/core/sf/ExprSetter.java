/*
 * Writes a value into an execution through a Storer, wrapping the execution in a new
 * LifeScriptContext on every set call.
 */
package kd.isc.iscb.platform.core.sf;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.script.LifeScriptContext;
import kd.isc.iscb.util.script.core.Storer;

public class ExprSetter {

	private final Storer expr;

	public ExprSetter(Storer expr) {
		this.expr = expr;
	}

	public void set(Execution e, Object value) {
		LifeScriptContext ctx = new LifeScriptContext(e);
		expr.set(ctx, value);
	}

	public Storer getExpr() {
		return expr;
	}

}
