/*
 * Maps entity names to ready-made pre handler instances, which are created once and shared by
 * every caller of get.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.HashMap;
import java.util.Map;

public class PreHandlerFactory {
	private static Map<String, PreHandler> factory = new HashMap<String, PreHandler>();
	static {
		// The three API call entries each get their own ApiSchemaPreHandler instance; a lookup for
		// an unregistered key returns null.
		factory.put("isc_metadata_schema", new MetaSchemaPreHandler());
		factory.put("isc_call_api_by_evt", new ApiSchemaPreHandler());
		factory.put("isc_call_api_by_mq", new ApiSchemaPreHandler());
		factory.put("isc_call_api_by_timer", new ApiSchemaPreHandler());
		factory.put("isc_service_flow", new ServiceFlowPreHandler());
		factory.put("isc_data_copy", new DataCopySchemaPreHandler());
		factory.put("isc_data_copy_trigger", new DataCopyTriggerPreHandler());
		factory.put("isc_data_source", new DataSourcePreHandler());
	}

	public static PreHandler get(String key) {
		return factory.get(key);
	}

}
