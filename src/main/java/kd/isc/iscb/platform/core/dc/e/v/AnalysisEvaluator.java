/*
 * Evaluates "${...}" expressions against arrays that are already present in the data at the
 * assembler's path, changing them in place. "${seq}" fills each flat array with positions starting
 * at 1, and "${acc(field)}" turns a sibling field's values into running totals. Nested arrays are
 * handled level by level, and any other expression throws. runOnSource is false for this
 * evaluator.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.math.BigDecimal;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.dt.D;

public class AnalysisEvaluator implements Evaluator {

	private String expr;

	public AnalysisEvaluator(String expr) {
		this.expr = expr;
	}

	@Override
	public String toString() {
		return expr;
	}

	@Override
	public int level() {
		return -1;
	}

	@Override
	public Object eval(DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler) {
		if ("${seq}".equals(expr)) {
			return generateSequence(data, assembler);
		} else if (expr.startsWith("${acc(")) {
			return calcAccumulation(data, assembler);
		} else {
			throw new UnsupportedOperationException("TODO - " + expr);
		}
	}

	private Object generateSequence(Map<String, Object> data, PropertyAssembler assembler) {
		Object[] list = (Object[]) PropertyEvaluator.getValue(data, assembler.getPath());
		generateSequence(list);
		return list;
	}

	private void generateSequence(Object[] list) {
		if (list == null || list.length == 0) {
			return;
		} else if (list[0] instanceof Object[]) {
			for (int i = 0; i < list.length; i++) {
				generateSequence((Object[]) list[i]);
			}
		} else {
			for (int i = 0; i < list.length; i++) {
				// For example, [x, y, z] becomes [1, 2, 3].
				list[i] = i + 1;
			}
		}
	}

	private Object calcAccumulation(Map<String, Object> data, PropertyAssembler assembler) {
		String[] path = assembler.getPath();
		// The text between the first '(' and the first ')' names a sibling field. With path
		// [entry, amount] and "${acc(qty)}", the array at [entry, qty] is read. The last element
		// of the array returned by getPath is overwritten.
		String field = expr.substring(expr.indexOf('(') + 1, expr.indexOf(')'));
		path[path.length - 1] = field;
		Object[] list = (Object[]) PropertyEvaluator.getValue(data, path);
		return calcAccumlation(list);
	}

	private Object calcAccumlation(Object[] list) {
		if (list.length == 0) {
			return list;
		} else if (list[0] instanceof Object[]) {
			for (int i = 0; i < list.length; i++) {
				calcAccumlation((Object[]) list[i]);
			}
			return list;
		}
		// Index 0 keeps its original value, and each later entry becomes the sum so far, so [1, 2,
		// 3] becomes [1, 3, 6].
		BigDecimal acc = D.n(list[0]);
		for (int i = 1; i < list.length; i++) {
			acc = acc.add(D.n(list[i]));
			list[i] = acc;
		}
		return list;
	}

	@Override
	public boolean runOnSource() {
		return false;
	}

}
