/*
 * Reads a value for an execution, either by evaluating a Script or by calculating a data-copy
 * expression with its DataCopyParam, depending on the constructor used.
 */
package kd.isc.iscb.platform.core.sf;

import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.script.Script;

public class ExprGetter {

	private Script expr;
	private Object dcExpr;
	private DataCopyParam dcParam;

	public ExprGetter(Object dcExpr, DataCopyParam dcParam) {
		this.dcExpr = dcExpr;
		this.dcParam = dcParam;
	}
	
	public ExprGetter(Script expr) {
		this.expr = expr;
	}

	/**
	 * The Script wins when set; the data-copy branch ignores e and passes null for its last two
	 * arguments.
	 */
	public Object get(Execution e) {
		if (expr != null) {
			return expr.eval(e);
		}else{
			return ExprEvaluator.calc(dcExpr, dcParam, null, null);
		}
	}
}
