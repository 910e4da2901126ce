/*
 * Expression that ignores its inputs and returns the current system time as a Timestamp, read
 * fresh on each evaluation.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.sql.Timestamp;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

public class Now implements Expression {

	@Override
	@SuppressWarnings("unchecked")
	public Object eval(String expr, DataCopyTransformer param, Map<String, Object> data,
			PropertyAssembler assembler) {
		return new Timestamp(System.currentTimeMillis());
	}

}
