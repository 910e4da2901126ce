/*
 * Evaluator bound to one #{...} expression and an optional default assembler. It delegates to the
 * expression engine and prefers an assembler supplied with the call.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

/**
 * #{...} 表达式求值器
 */
public class NewExprEvaluator implements Evaluator {

	private String expr;
	private PropertyAssembler assembler;

	public NewExprEvaluator(String expr, PropertyAssembler assembler) {
		this.expr = expr;
		this.assembler = assembler;
	}

	@Override
	public int level() {
		// Returns -1 when no assembler is bound.
		return assembler == null ? -1 : assembler.getPathLength();
	}

	@Override
	public Object eval(DataCopyTransformer param, Map<String, Object> data, PropertyAssembler a) {
		return ExprEngine.getExpression(expr).eval(expr, param, data, a != null ? a : assembler);
	}

	@Override
	public boolean runOnSource() {
		// Expressions that start with #{new_ or contain ($keys are flagged as not running on the
		// source.
		return !(expr.startsWith("#{new_") || expr.contains("($keys"));
	}

	@Override
	public String toString() {
		return expr;
	}
}
