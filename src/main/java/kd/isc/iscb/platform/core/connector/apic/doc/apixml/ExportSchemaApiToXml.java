/*
 * Builds the document data for a data-copy schema API from its data-copy record and the source and
 * target metadata schemas it points to. The "type" value (PULL, PUSH, TRANSFER or EXECUTE) picks
 * the template, which entry collection feeds the input and output tables, and how the JSON samples
 * are made. PULL and EXECUTE inputs come from the schema's parameter entries, while PUSH and
 * TRANSFER inputs come from the mapping's source columns. PULL and TRANSFER outputs come from the
 * mapping's target columns. setInput and setOutput add rows to the shared info map under
 * "input_table" and "output_table".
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

public class ExportSchemaApiToXml extends AbstractExportApiToXml {
    /**
     * Field initializers run right after super(api) and before the constructor body, so schema is
     * loaded before the constructor reads source_schema and target_schema from it.
     */
    private final String type = api.getString("type");//获取schema接口类型
    private final DynamicObject schema = BusinessDataServiceHelper.loadSingle(api.get("schema_id"), "isc_data_copy");//获取schema_id对应的对象
    private final DynamicObject srcMeta;//获取源元数据schema
    private final DynamicObject tarMeta;//获取目标对象schema

    public ExportSchemaApiToXml(final DynamicObject api) {
        super(api);
        // The fixed path, the api number and "isc_apic_by_dc_schema" make up the ApiInfo for every
        // schema API, whatever its type.
        apiInfo = new ApiInfo("/kapi/app/iscb/dc", "", D.s(api.get("number")), "isc_apic_by_dc_schema");
        srcMeta = BusinessDataServiceHelper.loadSingle(schema.getDynamicObject("source_schema").getPkValue(), "isc_metadata_schema");
        tarMeta = BusinessDataServiceHelper.loadSingle(schema.getDynamicObject("target_schema").getPkValue(), "isc_metadata_schema");
    }

    //获取模板
    @Override
    protected String getFileName() {
        String fileName;
        switch (api.getString("type")) {
            case "PULL":
                fileName = "xml/schemaPullTemplete.xml";
                break;
            case "PUSH":
                fileName = "xml/schemaPushTemplete.xml";
                break;
            case "TRANSFER":
                fileName = "xml/schemaTransferTemplete.xml";
                break;
            case "EXECUTE":
                fileName = "xml/schemaExecuteTemplete.xml";
                break;
            default:
                // Any other type stops the export here, so no document is produced for it.
                throw new UnsupportedOperationException("不支持的接口类型-"+api.getString("type"));
        }
        return fileName;
    }
    //设置输入表
    @Override
    protected void setInputTable() {
        // PULL and EXECUTE take their inputs from parameter entries, which need no metadata. PUSH
        // and TRANSFER take mapping source columns, which are resolved against srcMeta.
        switch (type) {
            case "PULL":
            case "EXECUTE":
                DynamicObjectCollection params = schema.getDynamicObjectCollection("param_entries");
                setTable(params, "params_name", null, ApiToXmlUtil.isInput("params_name"));
                break;
            case "TRANSFER":
            case "PUSH":
                params = schema.getDynamicObjectCollection("mapping_entries");
                setTable(params, "mapping_src_column", srcMeta, ApiToXmlUtil.isInput("mapping_src_column"));
            default:
                break;
        }
    }
    //设置输入实体属性
    @Override
    protected void setInputApiStruct(DynamicObjectCollection inputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
        // Other types add nothing, so apiStruct and supplier stay as the caller passed them.
        switch (type){
            case "PULL":
            case "EXECUTE":
                ExportTriggerApiToXml.setExecuteInputApiStruct(inputs,apiStruct,supplier);
                break;
            case "PUSH":
            case "TRANSFER":
                ExportTriggerApiToXml.setPushInputApiStruct(inputs,apiStruct,supplier,srcMeta,schema);
                break;
        }
    }

    //设置输出实体属性
    @Override
    protected void setOutputApiStruct(DynamicObjectCollection outputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
        // Only PULL and TRANSFER return mapped data; PUSH and EXECUTE get no output structure.
        switch (type){
            case "PULL":
            case "TRANSFER":
                setTrOrPuOutputApiStruct(outputs, apiStruct, supplier, tarMeta);
                break;
        }
    }

    //设置输出实体属性
    public static void setTrOrPuOutputApiStruct(DynamicObjectCollection outputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier, DynamicObject  meta) {
        for (DynamicObject entry : outputs) {
            if(ApiToXmlUtil.hasNoMapping(entry,"mapping_src_column")){
                continue;
            }
            String mappingTarColumn = entry.getString("mapping_tar_column");
            String dataType = ApiToXmlUtil.getProperty(meta,mappingTarColumn,"data_type");//数据类型
            String tarDesc = ApiToXmlUtil.getProperty(meta,mappingTarColumn,"prop_label");//说明
            apiStruct.put(mappingTarColumn, new ApiToXmlPropStruct(mappingTarColumn, dataType, tarDesc));
            if(!ApiToXmlUtil.isEntries(dataType)){
                supplier.add(entry);
            }
        }
    }

    //设置返回表
    @Override
    protected void setOutputTable() {
        // Mirrors setOutputStruct: only PULL and TRANSFER build a return table, from mapping
        // target columns checked against tarMeta.
        switch (type) {
            case "PULL":
            case "TRANSFER":
                DynamicObjectCollection params = schema.getDynamicObjectCollection("mapping_entries");
                setTable(params, "mapping_tar_column", tarMeta, ApiToXmlUtil.isInput("mapping_tar_column"));
                break;
            case "PUSH":
            case "EXECUTE":
            default:
                break;
        }
    }

    @Override
    protected void setSample(Map<String, Object> requires, String sampleName, DynamicObject meta, boolean isInput) {
        String sample = null;
        if (isInput) {
            sample = setInputSampleData(requires, meta, sample);
        } else {
            sample = setOutputSampleData(requires, meta, sample);
        }
        // Each newline becomes a close of the current WordprocessingML run and paragraph plus a
        // new one. The full-width spaces keep the JSON indentation. A null sample, such as a PUSH
        // output, is stored as null.
        sample = (sample != null ? sample.replace("\n", "</w:t></w:r>　</w:p><w:p><w:r><w:t>　　") : null);
        info.put(sampleName, sample);

    }

    private String setOutputSampleData(Map<String, Object> requires, DynamicObject meta, String sample) {
        switch (type){
            case "PULL":
            case "TRANSFER":
                // Builds the sample object from the metadata schema id and the required fields,
                // then pretty-prints it with null values kept. Tabs become four spaces so the
                // indentation shows the same in the document.
                JSONObject data = JsonSampleUtil.parseRequires(meta.getLong("id"),requires);
                sample = JSON.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replace("\t","    ");
                break;
            case "EXECUTE":
            case "PUSH":
            default:
        }
        // For EXECUTE, PUSH and unknown types the sample passed in comes back unchanged, which is
        // null when called from setSample.
        return sample;
    }

    private String setInputSampleData(Map<String, Object> requires, DynamicObject meta, String sample) {
        switch (type){
            case "PUSH":
            case "TRANSFER":
                JSONObject data = JsonSampleUtil.parseRequires(meta.getLong("id"),requires);
                sample = JSON.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replace("\t","    ");
                break;
            case "EXECUTE":
            case "PULL":
                // PULL and EXECUTE inputs are plain parameters, so the requires map itself is
                // printed rather than a structure built from metadata.
                sample = JSON.toJSONString(requires, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replace("\t","    ");
                break;
            default:
        }
        return sample;
    }


    @Override
    protected void setInput(ApiToXmlPropStruct prop, int index, int deep, int line, int size) {
        @SuppressWarnings("unchecked")
		List<Object> input = (List<Object>) info.get("input_table");
        // The first call for a document finds no list and creates one. It is stored back below so
        // later rows add to the same list.
        if (input == null) {
            input = new ArrayList<>(8);
        }

        Map<String, Object> item = new HashMap<>(7);
        item.put("index", index);
        // The depth-based prefix and tree character, chosen from the row's position (line) among
        // its siblings (size), indent nested fields under their parent.
        item.put("field", ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep,line,size) + ApiToXmlUtil.formatName(srcMeta,prop.getName()));
        // Type and description declared on the prop take priority; when empty they come from the
        // source metadata schema by field name.
        String dataType = CommonUtil.isEmpty(prop.getDataType()) ? ApiToXmlUtil.getProperty(srcMeta, prop.getName(), "data_type") : prop.getDataType();
        item.put("dataType", dataType);
        String desc = CommonUtil.isEmpty(prop.getDesc()) ? ApiToXmlUtil.getProperty(srcMeta, prop.getName(), "prop_label") : prop.getDesc();
        item.put("desc", ApiToXmlUtil.formatDesc(desc));
        input.add(item);
        info.put("input_table", input);
    }

    @Override
    protected void setOutput(ApiToXmlPropStruct prop, int index, int deep, int line, int size) {
        @SuppressWarnings("unchecked")
		List<Object> output = (List<Object>) info.get("output_table");
        if (output == null) {
            output = new ArrayList<>(8);
        }
        Map<String, Object> item = new HashMap<>(7);
        item.put("index", index);
        // Same as setInput, but names and missing type or description are resolved against the
        // target schema, and rows go into "output_table".
        item.put("field", ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep,line,size) + ApiToXmlUtil.formatName(tarMeta,prop.getName()));
        String dataType = CommonUtil.isEmpty(prop.getDataType()) ? ApiToXmlUtil.getProperty(tarMeta, prop.getName(), "data_type") : prop.getDataType();
        item.put("dataType", dataType);
        String desc = CommonUtil.isEmpty(prop.getDesc()) ? ApiToXmlUtil.getProperty(tarMeta, prop.getName(), "prop_label") : prop.getDesc();
        item.put("desc", ApiToXmlUtil.formatDesc(desc));
        output.add(item);
        info.put("output_table", output);
    }
}
