/*
 * Expression that reads a source value along a dotted path and turns it into an ID with
 * ExprEvaluator.newBOSID. The path and a hex type code both come from the expression text.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.e.v.PropertyEvaluator;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.dt.i.Hex;

public class Boid implements Expression {


	@Override
	public Object eval(String expr, DataCopyTransformer param, Map<String, Object> data,
			PropertyAssembler assembler) {
		// Keeps the text between the first '(' and the first ')'. Before the comma is the path, so
		// "a.b" becomes ["a","b"], and after the comma is the hex type code.
		expr = expr.substring(expr.indexOf('(') + 1, expr.indexOf(')'));
		String[] path = expr.substring(0, expr.indexOf(',')).trim().split("\\.");
		byte[] bostype = Hex.decode(expr.substring(expr.indexOf(',') + 1).trim());
		return calcBOSID(data, path, bostype);
	}

	@SuppressWarnings("unchecked")
	private Object calcBOSID(Map<String, Object> src, String[] path, byte[] bostype) {
		Object value = PropertyEvaluator.getValue(src, path);
		Object boid = ExprEvaluator.newBOSID(value, bostype);
		return boid;
	}


}
