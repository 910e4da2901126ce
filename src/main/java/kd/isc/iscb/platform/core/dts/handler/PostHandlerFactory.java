/*
 * Registers, by entity name, which post handler class applies to records of that entity. The
 * registry holds class names as strings, not instances, so whoever looks a name up must resolve
 * and construct the class itself. Several entity names share one class, such as the API-conversion
 * schemas or the two solution center entities. An entity with no entry gets no post handler.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.HashMap;
import java.util.Map;

public class PostHandlerFactory {
	/**
	 * Filled once in the static block; a later put for an existing key would replace the class
	 * name stored before it.
	 */
	private static Map<String, String> handlerMap = new HashMap<String, String>();
	static {
		handlerMap.put("isc_sysconn", SysConnectionPostHandler.class.getName());
		handlerMap.put("isc_data_copy_trigger", DataCopyTriggerPostHandler.class.getName());
		handlerMap.put("isc_mq_bill_data_sub", BillDataSubscribePostHandler.class.getName());
		handlerMap.put("isc_mq_bill_data_pub", BillDataPublishPostHandler.class.getName());
		handlerMap.put("isc_mq_publisher", MessagePubPostHandler.class.getName());
		handlerMap.put("isc_mq_subscriber", MessageSubPostHandler.class.getName());
		handlerMap.put("isc_mq_server", ServerPostHandler.class.getName());
		handlerMap.put("isc_dataset_schema", DataSetSchemaPostHandler.class.getName());
		handlerMap.put("isc_data_copy", DataCopySchemaPostHandler.class.getName());
		handlerMap.put("isc_service_flow", ServiceFlowPostHandler.class.getName());
		
		// Every entity name in this group maps to the same class, so a change to that class
		// affects all seven.
		handlerMap.put("isc_apic_by_dc_schema", ConvertAPIPostHandler.class.getName());
		handlerMap.put("isc_apic_by_dc_trigger", ConvertAPIPostHandler.class.getName());
		handlerMap.put("isc_apic_by_meta_schema", ConvertAPIPostHandler.class.getName());
		handlerMap.put("isc_apic_for_external_api", ConvertAPIPostHandler.class.getName());
		handlerMap.put("isc_apic_script", ConvertAPIPostHandler.class.getName());
		handlerMap.put("isc_apic_by_sf", ConvertAPIPostHandler.class.getName());
		handlerMap.put("isc_apic_by_vc", ConvertAPIPostHandler.class.getName());
		handlerMap.put("isc_call_api_by_evt", APISchemaPostHandler.class.getName());
		handlerMap.put("isc_call_api_by_mq", APISchemaPostHandler.class.getName());
		handlerMap.put("isc_call_api_by_timer", APISchemaPostHandler.class.getName());
		
		handlerMap.put("isc_apic_mservice", MicroServiceApiPostHandler.class.getName());
		
		handlerMap.put("isc_connection_type", DataLinkTypePostHandler.class.getName());
		
		handlerMap.put("isc_export_file_trigger", ExportFileTriggerPostHandler.class.getName());
		handlerMap.put("isc_import_file_trigger", ImportFileTriggerPostHandler.class.getName());
		
		handlerMap.put("isc_solution_center", SolutionCenterPostHandler.class.getName());
		handlerMap.put("isc_solution_center_m", SolutionCenterPostHandler.class.getName());
		
		handlerMap.put("isc_connection_type_x", ExternalCnConfigPostHandler.class.getName());
		handlerMap.put("isc_cn_config", ExternalCnConfigPostHandler.class.getName());
		handlerMap.put("isc_data_source_x", ExternalDataSourcePoshHandler.class.getName());
		handlerMap.put("isc_apic_script_x", ExternalCnConfigPostHandler.class.getName());
	}

	/**
	 * Returns the registry map itself, not a copy, so a caller that modifies it changes what
	 * getHandler returns everywhere.
	 */
	public static Map<String, String> getHandlers() {
		return handlerMap;
	}

	/**
	 * Yields null for a null or unregistered entity name, which callers must treat as no post
	 * handling.
	 */
	public static String getHandler(String entityName) {
		return handlerMap.getOrDefault(entityName, null);
	}

}
