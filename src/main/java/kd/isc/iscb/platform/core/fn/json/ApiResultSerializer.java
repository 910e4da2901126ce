/*
 * Reuses the shared toJson conversion, keyed by whatever getTargetClass returns.
 */
package kd.isc.iscb.platform.core.fn.json;

public class ApiResultSerializer extends AbstractSerializer {

	@Override
	public Class<?> getTargetClass() {
		return ApiResultSerializer.class;
	}
}
