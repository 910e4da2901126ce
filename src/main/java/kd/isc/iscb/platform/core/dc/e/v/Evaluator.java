/*
 * Computes one property's value from row data; level and runOnSource tell callers how to schedule
 * that work.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;

public interface Evaluator {

	int level();

	Object eval(DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler);

	boolean runOnSource();

}
