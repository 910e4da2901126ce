/*
 * Applies the shared toJson conversion to OperationResult, which toJson serializes with fastjson
 * and its fixed options.
 */
package kd.isc.iscb.platform.core.fn.json;

import kd.bos.entity.operate.result.OperationResult;

public class OperationResultSerializer extends AbstractSerializer {

	@Override
	public Class<?> getTargetClass() {
		return OperationResult.class;
	}
}
