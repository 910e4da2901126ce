/*
 * Returns the tenant id from the current RequestContext and ignores the expression, the
 * transformer and the record.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

/**
 * 租户信息
 *
 */
public class Tenant implements Expression {

	@Override
	public Object eval(String expr, DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler) {
		return RequestContext.get().getTenantId();
	}
}
