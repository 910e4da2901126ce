/*
 * Describes a service-flow process instance: end, fail and cancel events, the instance's own
 * properties and, when the instance defines variables, a "$params" struct. That struct's schema is
 * built by getParamsMap, which calls addVariable, which calls setDataType once per variable. The
 * struct is keyed by the Hash.mur32 value of the instance's primary key, and that same value
 * appears in both the "$params" property and the appended entity's full_name and name.
 * appendMetaInfo returns the state enum definition followed by that entity.
 */
package kd.isc.iscb.platform.core.connector.ischub.retriever.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.connector.ischub.ResourceType;
import kd.isc.iscb.platform.core.connector.ischub.retriever.IscMetaRetriever;
import kd.isc.iscb.platform.core.connector.self.EnumInfo;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

public class ServiceFlowMeta extends IscMetaRetriever {
    /**
     * A var_category value marking a variable whose type is a simple value rather than a schema.
     */
    private static final String ISC_TYPE_SIMPLE_VALUE = "isc_type_simple_value";

    private static final String ISC_SF_PROC_INST_STATE = "isc_sf_proc_inst.state";

    public ServiceFlowMeta(ResourceType type) {
        super(type);
    }

    @Override
    protected List<Map<String, Object>> getEvents(DynamicObject obj) {
        List<Map<String, Object>> list = new ArrayList<>();
        int index = 0;
        addEvent(list, ++index, "end", "update", "结束", null);
        addEvent(list, ++index, "fail", "update", "失败", null);
        addEvent(list, ++index, "cancel", "update", "撤销", null);
        return list;
    }

    @Override
    protected List<Map<String, Object>> getProperties(DynamicObject obj) {
        List<Map<String, Object>> props = new ArrayList<>(20);

        int index = 0;
        addProperty(props, ++index, "id", "流程实例ID", "long", null);
        addProperty(props, ++index, "number", "流程实例编码", "string", null);
        addProperty(props, ++index, "name", "流程实例名称", "ml_string", null);

        // "$params" is only declared when there is at least one variable; an instance without
        // variables has no such property.
        DynamicObjectCollection variables = obj.getDynamicObjectCollection("variables");
        if (variables.size() > 0) {
            // The schema reference is the hashed primary key, which must equal the full_name
            // produced in getParamsMap.
            addProperty(props, ++index, "$params", "流程变量", MetaType.STRUCT.name(), Hash.mur32(obj.getPkValue()), "流程变量");
        }

        addStructProperty(props, ++index, "flow", "流程定义");
        addStructProperty(props, ++index, "flow_r", "已发布的流程定义");
        addStructProperty(props, ++index, "creator", "发起人");
        addStructProperty(props, ++index, "modifier", "修改人");
        // Resolves against the EnumInfo entry for ISC_SF_PROC_INST_STATE appended in
        // appendMetaInfo.
        addProperty(props, ++index, "state", "状态", MetaType.ENUM.name(), Hash.mur32(ISC_SF_PROC_INST_STATE));
        addTimeProperty(props, ++index, "created_time", "发起时间");
        addTimeProperty(props, ++index, "modified_time", "修改时间");
        // The remark states these fields only have values when the flow fails.
        addProperty(props, ++index, "$error", "错误内容摘要", "string", null, "流程失败时该属性才有值");
        addProperty(props, ++index, "$error_tag", "错误堆栈", "string", null, "流程失败时该属性才有值");
        return props;
    }

    @Override
    protected List<Map<String, Object>> appendMetaInfo(DynamicObject obj) {
        List<Map<String, Object>> list = new ArrayList<>(2);
        list.add(EnumInfo.get(ISC_SF_PROC_INST_STATE));
        // Called even when there are no variables, so an entity with an empty properties list is
        // still appended.
        list.add(getParamsMap(obj));
        return list;
    }

    private Map<String, Object> getParamsMap(DynamicObject obj) {
        Map<String, Object> struct = new LinkedHashMap<>();
        // The same hash serves as both full_name and name, so two instances with different primary
        // keys get distinct entity names.
        struct.put("full_name", Hash.mur32(obj.getPkValue()));
        struct.put("name", Hash.mur32(obj.getPkValue()));
        struct.put("type", MetaType.ENTITY.name());
        // For an instance named "Sync" with number "SF01", the title becomes "Sync.流程变量" and the
        // remark becomes "Sync(SF01)".
        struct.put("title", obj.getString("name") + ".流程变量");
        struct.put("remark", obj.getString("name") + '(' + obj.getString("number") + ')');
        DynamicObjectCollection variables = obj.getDynamicObjectCollection("variables");
        List<Map<String, Object>> props = new ArrayList<>(variables.size());
        addVariable(obj, props);
        struct.put("properties", props);
        return struct;
    }

    /**
     * Properties are numbered from 1 in the collection's order, and each entry's name is the
     * variable name.
     */
    private void addVariable(DynamicObject obj, List<Map<String, Object>> list) {
        DynamicObjectCollection variables = obj.getDynamicObjectCollection("variables");
        int i = 0;
        for (DynamicObject variable : variables) {
            Map<String, Object> prop = new LinkedHashMap<>(8);
            String varName = D.s(variable.get("var_name"));
            prop.put("name", varName);
            String varDesc = D.s(variable.get("var_desc"));
            // If D.s yields null for var_desc, the label falls back to the variable name.
            prop.put("label", varDesc != null ? varDesc : varName);
            // Variables are never primary keys and are always marked nullable.
            prop.put("is_primary_key", Boolean.FALSE);
            prop.put("is_nullable", Boolean.TRUE);
            DynamicObject varType = variable.getDynamicObject("var_type");
            setDataType(variable, prop, varType);
            prop.put("remark", "");
            prop.put("index", ++i);
            list.add(prop);
        }
    }

    /**
     * A simple-value variable uses its type's number, wrapped for arrays. For example, number
     * "string" with is_array true gives "list<string>". Any other variable is typed "meta" or
     * "list<meta>", with data_schema set to var_type_id, and varType is not read in that case.
     */
    private void setDataType(DynamicObject variable, Map<String, Object> prop, DynamicObject varType) {
        if (ISC_TYPE_SIMPLE_VALUE.equals(variable.getString("var_category"))) {
            prop.put("data_type", variable.getBoolean("is_array") ? "list<" + varType.get("number") + ">" : varType.get("number"));
        } else {
            prop.put("data_type", variable.getBoolean("is_array") ? "list<meta>" : "meta");
            prop.put("data_schema", variable.getLong("var_type_id"));
        }
    }

}
