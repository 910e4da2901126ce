/*
 * Builds the document data for a script API from its stored record and from the ScriptApiMeta
 * found by the record's number. The header fields, URL and call details are written into info. The
 * declared input and output rows give the property structures and tables. Samples come from
 * CommonApiDocBuilder and use one template shared with external APIs.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.api.ApiUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.connector.apic.doc.external.CommonApiDocBuilder;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;

public class ExportScriptApiToXml extends AbstractExportApiToXml {
    /**
     * Looked up by number during field initialization, after super(api) has run, so every override
     * below can use it.
     */
    private final ScriptApiMeta smeta = ScriptApiMeta.getByNumber(api.getString("number"));

    public ExportScriptApiToXml(final DynamicObject api) {
        super(api);
    }

    @Override
    protected void setBasic() {
        info.put("number", "编码：" + smeta.getNumber());
        info.put("auth_required", "需要授权：" + (smeta.isAuthRequired() ? "是" : "否"));
        info.put("record_log", "记录日志：" + (smeta.isRecordLog() ? "是" : "否"));
        info.put("description", "备注：" + api.getString("description"));
        info.put("title", api.getString("name"));
        String url;
        // Version 2 script APIs are served under the v2 route path, and older ones under the app
        // path. Both end with "script_" plus the number.
        if (ApiUtil.isVersion2Api(smeta.getDynamicObject())) {
            url = "URL:/kapi/v2/iscb/route/script_" + api.get("number");
        } else {
            url = "URL:/kapi/app/iscb/script_" + api.get("number");
        }
        if (smeta.isAuthRequired()) {
            // APIs that need authorization show a caller query placeholder in the documented URL.
            url = url + "?caller={{caller}}";
        }
        info.put("url", url);
        info.put("call_method", "调用方法：POST");
        info.put("content_format", "内容格式：application/json; charset=UTF-8");
    }


    @Override
    protected void setInputApiStruct(DynamicObjectCollection inputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
        for (DynamicObject entry : inputs) {
            String inputField = entry.getString("input_field");
            String inputDataType = entry.getString("input_data_type");
            String inputDescription = entry.getString("input_description");
            Boolean isArray = entry.getBoolean("input_is_array");
            Boolean need = entry.getBoolean("required");
            String defaultValue = entry.getString("default_value");
            apiStruct.put(inputField, new ApiToXmlPropStruct(inputField, inputDataType, inputDescription, isArray, need, defaultValue));
            // Rows whose type is an entries type are left out of supplier, and the other rows are
            // added.
            if(!ApiToXmlUtil.isEntries(inputDataType)){
                supplier.add(entry);
            }
        }
    }

    @Override
    protected void setOutputApiStruct(DynamicObjectCollection outputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
        for (DynamicObject entry : outputs) {
            String outputField = entry.getString("output_field");
            String outputDataType = entry.getString("output_data_type");
            String outputDescription = entry.getString("output_description");
            Boolean isArray = entry.getBoolean("output_is_array");
            apiStruct.put(outputField, new ApiToXmlPropStruct(outputField, outputDataType, outputDescription, isArray));
            if(!ApiToXmlUtil.isEntries(outputDataType)){
                supplier.add(entry);
            }
        }
    }


    @Override
    protected String getFileName() {
            return "xml/scriptAndExternalTemplete.xml";
    }

    @Override
    protected void setInputTable() {
        // Script fields are described by the rows themselves, so no metadata schema is passed.
        DynamicObjectCollection params = api.getDynamicObjectCollection("inputs");
        setTable(params, "input_field", null, ApiToXmlUtil.isInput("input_field"));
    }

    @Override
    protected void setOutputTable() {
        DynamicObjectCollection params = api.getDynamicObjectCollection("outputs");
        setTable(params, "output_field", null, ApiToXmlUtil.isInput("output_field"));
    }

    @Override
    protected void setSample(Map<String, Object> requires, String sampleName, DynamicObject meta, boolean isInput) {
        String sample;
        if (isInput) {
            // The sample is built from the script's own input and output definitions, and requires
            // and meta are not used. Newlines become WordprocessingML paragraph breaks as in the
            // schema export.
            sample = CommonApiDocBuilder.getInstance().getInputParamSimpleString(smeta.getInputs());
        } else {
            sample = CommonApiDocBuilder.getInstance().getOutputParamSimpleString(smeta.getDynamicObject(), smeta.getOutputs());
        }
        sample = sample.replace("\n", "</w:t></w:r>　</w:p><w:p><w:r><w:t>　　");
        info.put(sampleName, sample);
    }

}
