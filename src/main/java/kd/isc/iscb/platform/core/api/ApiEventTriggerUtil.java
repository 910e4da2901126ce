/*
 * Binds and unbinds API event triggers on a data source, and runs the target API when such a
 * trigger fires. attachEvents and detachEvents both resolve the trigger's metadata schema to its
 * entity full name and owning data source. They open that source's connection and ask the
 * connector factory to add or remove an APITrigger binding keyed by the trigger id. invoke loads
 * the isc_call_api_by_evt record and builds an ApiInfo from its API type, API id, caller and
 * format script. It then evaluates that script against the fired data.
 */
package kd.isc.iscb.platform.core.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;

public class ApiEventTriggerUtil {

	private static final String API_TRIGGER_META = "isc_call_api_by_evt";
	
	/**
	 * 绑定接口触发器
	 * @param apiEventTrigger ApiEventTrigger
	 */
	public static void attachEvents(DynamicObject apiEventTrigger) {
	    String s = D.s(apiEventTrigger.get("events"));
		// Events are a comma-separated list; a null value yields an empty array rather than an
		// error.
		String[] events = s == null ? new String[0] : s.split(",");
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(apiEventTrigger.getLong("metaschema_id"), "isc_metadata_schema");  
		String entity = meta.getString("full_name");
		long apiEventTriggerId = apiEventTrigger.getLong("id");
		long dataSourceId = meta.getLong("group_id");
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");
		
		// The selector fields sent with the binding tell the connector which data to capture for
		// the API.
		Map<String, Object> requires = initRequiresMap(apiEventTrigger);
		// try-with-resources closes the connection even if the attach call throws.
		try (ConnectionWrapper cn = ConnectionManager.getConnection((Long) dataSource.get("dblink_id"))) {
			// The hub name is read from this connection's config and passed to the factory with
			// the binding.
			String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
		    
	        cn.getFactory().attachEvents(cn, iscHub, EventBindingUtil.TriggerType.APITrigger, apiEventTriggerId, entity, events, requires);
		}
	}

    public static Map<String, Object> initRequiresMap(DynamicObject apiEventTrigger) {
        // 获取触发接口的数据的解析器
        DynamicObjectCollection selectorEntry = apiEventTrigger.getDynamicObjectCollection("selectors");
        // LinkedHashMap keeps the fields in selector order.
        Map<String, Object> requires = new LinkedHashMap<>(selectorEntry.size());
        for (DynamicObject selector : selectorEntry) {
            String field = D.s(selector.get("field"));
            // Selectors with no field are skipped.
            if (field != null) {
                if (field.indexOf('.') < 0) {
                    // A plain field maps to 1. A dotted one, such as entry.qty, is split into
                    // [entry, qty] and handed with the same map to SQLUtil.addEntryProperty.
                    requires.put(field, 1);
                } else {
                    String[] path = field.split("\\.");
                    SQLUtil.addEntryProperty(requires, path);
                }
            }
        }
        return requires;
    }
	
	/**
	 * 清除接口触发器
	 * @param apiEventTrigger ApiEventTrigger
	 */
	public static void detachEvents(DynamicObject apiEventTrigger) {
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(apiEventTrigger.getLong("metaschema_id"), "isc_metadata_schema");  
		String entity = meta.getString("full_name");
		long dataSourceId = meta.getLong("group_id");
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");
		long apiEventTriggerId = apiEventTrigger.getLong("id");
		
		try (ConnectionWrapper cn = ConnectionManager.getConnection((Long) dataSource.get("dblink_id"))) {
			String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
			
			// No event list is needed here; the binding is found by trigger type, trigger id and
			// entity.
			cn.getFactory().detachEvents(cn, iscHub, EventBindingUtil.TriggerType.APITrigger, apiEventTriggerId, entity);
		}
	}
	
	
	/**
	 * 根据触发事件参数调用集成云接口
	 * @param apiTriggerId 
	 * @param data
	 * @return
	 */
	public static Object invoke(long apiTriggerId, Object data) {
	    DynamicObject apiByEvt = BusinessDataServiceHelper.loadSingle(apiTriggerId, API_TRIGGER_META);
	    // A new ApiInfo is built on each call, so the format script is compiled each time a
	    // trigger fires.
	    ApiInfo apiInfo = getApiInfo(apiByEvt);
        
        return apiInfo.invoke(data);
    }

    private static ApiInfo getApiInfo(DynamicObject apiByEvt) {
        String apiType = apiByEvt.getString("api_type");
        long apiId = apiByEvt.getLong("api_id");
        long callerId = apiByEvt.getLong("caller_id");
        String scriptStr = D.s(apiByEvt.get("format_script_tag"));
        // format_script_tag takes precedence; format_script is used only when the tag value is
        // null.
        if (scriptStr == null) {
            scriptStr = D.s(apiByEvt.get("format_script"));
        }
        
        return new ApiInfo(apiType, apiId, callerId, scriptStr);
    }
    
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> dataAsList(Object data) {
        List<Map<String, Object>> dataList;
        // A single map is wrapped in a one-element list. A list is cast without checking that its
        // elements are maps. Anything else, including null, throws IllegalArgumentException.
        if (data instanceof Map) {
            dataList = new ArrayList<>(1);
            dataList.add((Map<String, Object>) data);
        } else if (data instanceof List) {
            dataList = (List<Map<String, Object>>) data;
        } else {
            throw new IllegalArgumentException("数据格式不符合要求。data = " + data);
        }
        return dataList;
    }


}
