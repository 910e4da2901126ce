/*
 * Fills the template data map for an external API. The constructor looks up the ExternalApiMeta by
 * the record's number. setBasic writes header lines taken from that meta and from the record. The
 * struct setters turn input and output rows into ApiToXmlPropStruct entries keyed by field name.
 * setSample renders the JSON samples through CommonApiDocBuilder, and all results land in the
 * inherited info map under Const keys.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.api.ApiUtil;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.connector.apic.doc.external.CommonApiDocBuilder;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;

/**
 * 外部api
 */
public class ExportExternalApiToXml extends AbstractExportApiToXml {

    /**
     * Runtime meta is looked up once, in the constructor, by the record's number. setBasic and
     * setSample read flags, inputs and outputs from it rather than from the record.
     */
    private final ExternalApiMeta smeta;

    public ExportExternalApiToXml(DynamicObject api) {
        super(api);
        this.smeta = ExternalApiMeta.getByNumber(api.getString(Const.NUMBER));
    }

    @Override
    protected void setBasic() {
        info.put(Const.NUMBER, "编码：" + smeta.getNumber());
        info.put("auth_required", "需要授权：" + (smeta.isAuthRequired() ? "是" : "否"));
        info.put("record_log", "记录日志：" + (smeta.isRecordLog() ? "是" : "否"));
        info.put("description", "备注：" + api.getString("description"));
        info.put(Const.TITLE, api.getString("name"));
        String apiNumber = api.getString(Const.NUMBER);
        String url;
        // Version-2 APIs use the v2 route path. For example, number abc gives
        // URL:/kapi/v2/iscb/route/ex_abc, and otherwise URL:/kapi/app/iscb/ex_abc.
        if (ApiUtil.isVersion2Api(smeta.getDynamicObject())) {
            url = "URL:/kapi/v2/iscb/route/ex_" + apiNumber;
        } else {
            url = "URL:/kapi/app/iscb/ex_" + apiNumber;
        }
        // The caller placeholder is appended only when authorization is required, giving for
        // example URL:/kapi/app/iscb/ex_abc?caller={{caller}}.
        if (smeta.isAuthRequired()) {
            url += "?caller={{caller}}";
        }
        info.put(Const.URL, url);
        info.put(Const.CALL_METHOD, "调用方法：POST");
        info.put(Const.CONTENT_FORMAT, "内容格式：application/json; charset=UTF-8");
    }

    /**
     * Registers each input row in apiStruct by field name, so a later row with the same name
     * overwrites an earlier one. Only rows for which isEntries is false are added to supplier,
     * which keeps entry-type rows out of it.
     */
    @Override
    protected void setInputApiStruct(DynamicObjectCollection inputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
        for (DynamicObject it : inputs) {
            String inputField = it.getString(Const.INPUT_FIELD);
            String inputDataType = it.getString(Const.INPUT_DATA_TYPE);
            String inputDescription = it.getString(Const.INPUT_DESCRIPTION);
            Boolean isArray = it.getBoolean(Const.INPUT_IS_ARRAY);
            Boolean need = it.getBoolean(Const.REQUIRED);
            String defaultValue = it.getString(Const.DEFAULT_VALUE);
            // This is the six-argument form: the array flag, the required flag and the default
            // value are all kept for external inputs.
            apiStruct.put(inputField, new ApiToXmlPropStruct(inputField, inputDataType, inputDescription, isArray, need, defaultValue));
            if (!ApiToXmlUtil.isEntries(inputDataType)) {
                supplier.add(it);
            }
        }
    }

    @Override
    protected void setOutputApiStruct(DynamicObjectCollection outputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
        for (DynamicObject it : outputs) {
            String outputField = it.getString(Const.OUTPUT_FIELD);
            String outputDataType = it.getString(Const.OUTPUT_DATA_TYPE);
            String outputDescription = it.getString(Const.OUTPUT_DESCRIPTION);
            Boolean isArray = it.getBoolean(Const.OUTPUT_IS_ARRAY);
            // Outputs use the four-argument form, so no required flag or default value is
            // recorded.
            apiStruct.put(outputField, new ApiToXmlPropStruct(outputField, outputDataType, outputDescription, isArray));
            if (!ApiToXmlUtil.isEntries(outputDataType)) {
                supplier.add(it);
            }
        }

    }

    @Override
    protected String getFileName() {
        return "xml/scriptAndExternalTemplete.xml";
    }

    @Override
    protected void setInputTable() {
        //构建接口字段信息表
        DynamicObjectCollection params = api.getDynamicObjectCollection(Const.INPUTS);
        // No metadata schema is passed here, unlike in the meta-API exporter.
        setTable(params, Const.INPUT_FIELD, null, ApiToXmlUtil.isInput(Const.INPUT_FIELD));
    }

    @Override
    protected void setOutputTable() {
        DynamicObjectCollection params = api.getDynamicObjectCollection(Const.OUTPUTS);
        setTable(params, Const.OUTPUT_FIELD, null, ApiToXmlUtil.isInput(Const.OUTPUT_FIELD));
    }

    /**
     * Builds the sample from smeta only; requires and meta are not used. Newlines are then swapped
     * for the Word paragraph break, and a null sample is stored as null.
     */
    @Override
    protected void setSample(Map<String, Object> requires, String sampleName, DynamicObject meta, boolean isInput) {
        String sample;
        //外部api
        if (isInput) {
            sample = CommonApiDocBuilder.getInstance().getInputParamSimpleString(smeta.getInputs());
        } else {
            sample = CommonApiDocBuilder.getInstance().getOutputParamSimpleString(smeta.getDynamicObject(), smeta.getOutputs());
        }

        sample = sample != null ? sample.replace(Const.TABLE_MARK_FOUR, Const.TABLE_MARK_TWO) : null;
        info.put(sampleName, sample);
    }
}
