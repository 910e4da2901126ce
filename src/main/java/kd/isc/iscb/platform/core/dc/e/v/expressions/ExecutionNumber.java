/*
 * Expression yielding the "number" field of the transformer's execution record, or null when there
 * is no execution record. The expression text and the data are ignored.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

public class ExecutionNumber implements Expression {

	@Override
	public Object eval(String expr, DataCopyTransformer param, Map<String, Object> data,
			PropertyAssembler assembler) {
		return param.getExecution() != null ? param.getExecution().get("number") : null;
	}

}
