/*
 * Maps entity names to single shared after-save handler instances, filled once in the static
 * block; callers look up a handler by entity name.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.HashMap;
import java.util.Map;

public class AfterSaveHandlerFactory {

	private static Map<String, AfterSaveHandler> factory = new HashMap<String, AfterSaveHandler>();

	static {
		factory.put("isc_data_copy", new DataCopySchemaAfterSaveHandler());
		factory.put("isc_data_copy_trigger", new DataCopyTriggerAfterSaveHandler());
		factory.put("isc_service_flow", new ServiceFlowAfterSaveHandler());
		factory.put("isc_call_api_by_evt", new APISchemaAfterSaveHandler());
	}

	/**
	 * Returns null when no handler is registered for key.
	 */
	public static AfterSaveHandler get(String key) {
		return factory.get(key);
	}
}
