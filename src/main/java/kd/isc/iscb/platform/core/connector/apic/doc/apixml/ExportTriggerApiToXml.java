/*
 * Builds template data for an API that triggers a data copy, either by pushing records (PUSH) or
 * by running it with parameters (EXECUTE). The constructor loads the data copy record and its
 * source metadata schema once, and the later hooks use them to describe input fields. PUSH uses
 * the mapping entries and the source schema, while EXECUTE uses the parameter entries. Only input
 * is documented: both output hooks are empty, and setSample stores null for any output sample.
 * Rows reach the input table through setInput, which appends to the list kept under input_table.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;

public class ExportTriggerApiToXml extends AbstractExportApiToXml {
    /**
     * Execution type read once; each switch compares it with PUSH and EXECUTE.
     */
    private final String type;
    private final DynamicObject schema;
    private final DynamicObject meta;

    public ExportTriggerApiToXml(DynamicObject api) {
        super(api);
        this.apiInfo = new ApiInfo("/kapi/app/iscb/trigger", "", D.s(api.get("number")), "isc_apic_by_dc_trigger");
        this.type = api.getString("execution_type");
        // schema holds the data copy record, and meta holds the metadata schema referenced as its
        // source_schema.
        this.schema = BusinessDataServiceHelper.loadSingle(api.get("data_copy_id"), "isc_data_copy");
        this.meta = BusinessDataServiceHelper.loadSingle(
            schema.getDynamicObject("source_schema").getPkValue(), "isc_metadata_schema");
    }

    @Override
    protected String getFileName() {
        String fileName;
        switch (api.getString("execution_type")) {
            case "PUSH":
                fileName = "xml/triggerPushTemplete.xml";
                break;
            case "EXECUTE":
                fileName = "xml/triggerExecuteTemplete.xml";
                break;
            default:
                // Any type other than PUSH or EXECUTE fails here, with the type in the message.
                throw new UnsupportedOperationException("不支持的接口类型-" + api.getString("execution_type"));
        }
        return fileName;
    }

    @Override
    protected void setInputTable() {
        switch (type) {
            case "PUSH":
                // PUSH inputs are the mapping entries, keyed by source column and described
                // through the source schema.
                DynamicObjectCollection params = schema.getDynamicObjectCollection("mapping_entries");
                setTable(params, "mapping_src_column", meta, ApiToXmlUtil.isInput("mapping_src_column"));
                break;
            case "EXECUTE":
                // EXECUTE inputs are the declared parameters. No schema is passed, since each
                // parameter row carries its own type and label.
                params = schema.getDynamicObjectCollection("param_entries");
                setTable(params, "params_name", null, ApiToXmlUtil.isInput("params_name"));
                break;
        }
    }

    @Override
    protected void setOutputTable() {
    }

    @Override
    protected void setInputApiStruct(DynamicObjectCollection inputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
        switch (type) {
            case "EXECUTE":
                setExecuteInputApiStruct(inputs, apiStruct, supplier);
                break;
            case "PUSH":
                setPushInputApiStruct(inputs, apiStruct, supplier, meta, schema);
                break;
            default:
                break;
        }
    }

    @Override
    protected void setOutputApiStruct(DynamicObjectCollection outputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
    }

    @Override
    protected void setInput(ApiToXmlPropStruct it, int ik, int deep, int line, int size) {
        // Reuses the list already in info, so repeated calls append to one table. A new list is
        // created and stored on the first call.
        @SuppressWarnings("unchecked")
        List<Object> input = (List<Object>) info.get("input_table");
        if (input == null)
            input = new ArrayList<>(8);
        Map<String, Object> item = new HashMap<>(7);
        // The index is used as given, not incremented, unlike the service flow rows.
        item.put("index", ik);
        item.put("field", ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + ApiToXmlUtil.formatName(meta, it.getName()));
        // An empty type or description falls back to the source schema's property of that name.
        String dataType = CommonUtil.isEmpty(it.getDataType()) ? ApiToXmlUtil.getProperty(meta, it.getName(), "data_type") : it.getDataType();
        item.put("dataType", dataType);
        String desc = CommonUtil.isEmpty(it.getDesc()) ? ApiToXmlUtil.getProperty(meta, it.getName(), "prop_label") : it.getDesc();
        item.put("desc", ApiToXmlUtil.formatDesc(desc));
        input.add(item);
        info.put("input_table", input);
    }

    public static void setPushInputApiStruct(DynamicObjectCollection inputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier, DynamicObject meta, DynamicObject schema) {
        for (DynamicObject entry : inputs) {
            String mappingSrcColumn = entry.getString("mapping_src_column");
            // Mapping rows without a source column are skipped.
            if (mappingSrcColumn.isEmpty())
                continue;
            String dataType;
            List<String> alias = ApiToXmlUtil.getAlias(schema);
            // For a column like "b.name", where b is one of the schema's aliases, the type and
            // label come from b's metadata using the text after the first dot ("name"). Any other
            // column is looked up whole in the main source schema.
            int dotIndex = mappingSrcColumn.indexOf('.');
            if (!alias.isEmpty() && dotIndex > 0 && alias.contains(mappingSrcColumn.substring(0, dotIndex))) {
                DynamicObject smeta = ApiToXmlUtil.getMetaByAlias(schema, mappingSrcColumn.substring(0, dotIndex));
                dataType = ApiToXmlUtil.getProperty(smeta, mappingSrcColumn.substring(dotIndex + 1), "data_type");
                String srcDesc = ApiToXmlUtil.getProperty(smeta, mappingSrcColumn.substring(dotIndex + 1), "prop_label");
                apiStruct.put(mappingSrcColumn, new ApiToXmlPropStruct(mappingSrcColumn, dataType, srcDesc));
            } else {
                dataType = ApiToXmlUtil.getProperty(meta, mappingSrcColumn, "data_type");
                String srcDesc = ApiToXmlUtil.getProperty(meta, mappingSrcColumn, "prop_label");
                apiStruct.put(mappingSrcColumn, new ApiToXmlPropStruct(mappingSrcColumn, dataType, srcDesc));
            }
            // Only fields whose type is not an entries type are added to supplier.
            if (!ApiToXmlUtil.isEntries(dataType))
                supplier.add(entry);
        }
    }

    public static void setExecuteInputApiStruct(DynamicObjectCollection inputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier){
        for (DynamicObject it : inputs) {
            String paramsName = it.getString("params_name");
            String paramsDataType = it.getString("params_data_type");
            String paramsLabel = it.getString("params_label");
            // Name, type and label are taken directly from the parameter row.
            apiStruct.put(paramsName, new ApiToXmlPropStruct(paramsName, paramsDataType, paramsLabel));
            if (!ApiToXmlUtil.isEntries(paramsDataType))
                supplier.add(it);
        }
    }

    @Override
    protected void setSample(Map<String, Object> requires, String sampleName, DynamicObject meta, boolean isInput) {
        String sample = null;
        // Only input samples are produced. For outputs, sample stays null and null is stored under
        // sampleName.
        if (isInput) {
            switch (type) {
                case "PUSH":
                    // PUSH samples are rebuilt from requires using the id of the meta parameter,
                    // while EXECUTE serializes requires as given.
                    JSONObject data = JsonSampleUtil.parseRequires(meta.getLong("id"), requires);
                    sample = JSON.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replace("\t", "    ");
                    break;
                case "EXECUTE":
                    sample = JSON.toJSONString(requires, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replace("\t", "    ");
                    break;
                default:
                    break;
            }
        }
        // Same newline-to-paragraph conversion as the service flow export, skipped when there is
        // no sample.
        sample = sample != null ? sample.replace("\n", "</w:t></w:r>\u3000</w:p><w:p><w:r><w:t>\u3000\u3000") : null;
        this.info.put(sampleName, sample);
    }

}
