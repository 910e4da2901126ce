/*
 * Fills the template data map for an API generated from a metadata schema. The constructor loads
 * the schema record named by metadata_id and sets apiInfo for the meta route. Input rows come from
 * the API's own inputs, or, when those are empty and the operation is not EXECUTE, from the
 * schema's field entries. Each row becomes an ApiToXmlPropStruct, and enum-typed fields add a
 * lookup table under complexModel, de-duplicated by title. setInput and setOutput append one row
 * map per field, filling a blank type or description from the schema, and setSample builds the
 * JSON examples.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;

public class ExportMetaApiToXml extends AbstractExportApiToXml {

    /**
     * This is the key of the API's filter entry collection; a non-empty collection switches the
     * input sample to the parameter form.
     */
    private static final String FILTER_ENTRIES = "filter_entries";

    private final DynamicObject meta;

    public ExportMetaApiToXml(DynamicObject api) {
        super(api);
        // The schema record is shared by table building, name formatting, type and label fallback,
        // enum lookup and samples.
        this.meta = BusinessDataServiceHelper.loadSingle(Long.valueOf(api.getLong("metadata_id")), "isc_metadata_schema");
        // Route details for the meta endpoint, keyed by this API's number.
        apiInfo = new ApiInfo("/kapi/app/iscb/meta",
                "", D.s(api.get(Const.NUMBER)), "isc_apic_by_meta_schema");
    }

    @Override
    protected String getFileName() {
        return "xml/metaTemplete.xml";
    }

    @Override
    protected void setInputTable() {
        //构建接口字段信息表
        DynamicObjectCollection params = api.getDynamicObjectCollection(Const.INPUTS);
        // With no explicit inputs, a non-EXECUTE API documents every schema field as an input. An
        // EXECUTE API with no inputs gets no input table at all.
        if (params.isEmpty()) {
            if (!Const.EXECUTE.equals(api.getString(Const.OPERATION))) {
                DynamicObjectCollection list = meta.getDynamicObjectCollection(Const.PROP_ENTRYENTITY);
                setTable(list, Const.PROP_NAME, meta, ApiToXmlUtil.isInput(Const.PROP_NAME));
            }
        } else {
            setTable(params, Const.INPUT_FIELD, meta, ApiToXmlUtil.isInput(Const.INPUT_FIELD));
        }
    }

    /**
     * Appends one row to the input table, creating the list on the first call. ik is the row
     * number, while deep, line and size build the indent prefix and tree mark placed before the
     * formatted name. A blank type or description falls back to the schema property of the same
     * field.
     */
    @Override
    public void setInput(ApiToXmlPropStruct it, int ik, int deep, int line, int size) {
        List<Object> input = (List<Object>) info.get(Const.INPUT_TABLE);
        if (input == null) {
            input = new ArrayList<>(8);
        }
        Map<String, Object> item = new HashMap<>(7);
        item.put(Const.INDEX, ik);
        item.put(Const.FIELD, ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + ApiToXmlUtil.formatName(meta, it.getName()));

        String dataType = CommonUtil.isEmpty(it.getDataType()) ? ApiToXmlUtil.getProperty(meta, it.getName(), Const.DATA_TYPE) : it.getDataType();
        item.put(Const.DATATYPE, dataType);
        String desc = CommonUtil.isEmpty(it.getDesc()) ? ApiToXmlUtil.getProperty(meta, it.getName(), Const.PROP_LABLE) : it.getDesc();	//重新获取描述
        item.put(Const.DESC, ApiToXmlUtil.formatDesc(desc));
        // The flag order follows the struct constructor: the first flag is pk, the second is
        // required, and the third is judge key.
        item.put(Const.PK, it.isTrueOne() ? Const.Y : null);
        item.put(Const.NEED, it.isTrueTwo() ? Const.Y : null);
        item.put(Const.JK, it.isTrueThree() ? Const.Y : null);
        input.add(item);
        info.put(Const.INPUT_TABLE, input);
    }

    @Override
    protected void setInputApiStruct(DynamicObjectCollection inputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
        for (DynamicObject it : inputs) {
            // The branch is chosen from the API's own inputs, not from the row. This keeps it in
            // step with setInputTable: explicit input rows when any exist, otherwise schema field
            // rows with their different keys.
            if (!api.getDynamicObjectCollection(Const.INPUTS).isEmpty()) {
                String inputField = it.getString(Const.INPUT_FIELD);
                String inputDataType = it.getString(Const.INPUT_DATA_TYPE);
                // An input type may carry its schema in parentheses; addEnumTable splits it.
                addEnumTable(inputDataType);
                String inputDescription = it.getString(Const.INPUT_DESCRIPTION);
                Boolean pk = it.getBoolean(Const.INPUT_IS_PK);
                Boolean need = it.getBoolean(Const.INPUT_IS_REQUIRED); // 必填
                Boolean jk = it.getBoolean(Const.INPUT_IS_JUDGE_KEY);
                apiStruct.put(inputField, new ApiToXmlPropStruct(inputField, inputDataType, inputDescription, pk, need, jk));
                if (!ApiToXmlUtil.isEntries(inputDataType)) {
                    supplier.add(it);
                }
            } else {
                String propName = it.getString(Const.PROP_NAME);
                String dataType = it.getString(Const.DATA_TYPE);
                if (ApiToXmlUtil.isEnum(dataType)) {
                    setEnumTable(dataType, it.getString(Const.DATA_SCHEMA));
                }
                String propLabel = it.getString(Const.PROP_LABLE);
                Boolean pk = it.getBoolean(Const.IS_PRIMARY_KEY);
                Boolean need = it.getBoolean(Const.REQUIRED); // 必填
                // The schema's prop_customize flag fills the third flag slot, which setInput shows
                // in the jk column.
                Boolean jk = it.getBoolean(Const.PROP_CUSTOMIZE);
                apiStruct.put(propName, new ApiToXmlPropStruct(propName, dataType, propLabel, pk, need, jk));
                if (!ApiToXmlUtil.isEntries(dataType)) {
                    supplier.add(it);
                }
            }
        }
    }

    /**
     * Splits a type of the form name(schema) and registers an enum table when the name is an enum
     * type. For example, X(s1) gives type X and schema s1. A type without '(' adds nothing, and
     * the final character is always dropped as the closing bracket.
     */
    private void addEnumTable(String inputDataType) {
        int i = inputDataType.indexOf('(');
        if (i > -1) {
            String dataType = inputDataType.substring(0, i);
            String dataSchema = inputDataType.substring(i + 1, inputDataType.length() - 1);
            if (ApiToXmlUtil.isEnum(dataType)) {
                setEnumTable(dataType, dataSchema);
            }
        }
    }

    @Override
    protected void setOutputApiStruct(DynamicObjectCollection outputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {
        for (DynamicObject it : outputs) {
            String outputField = it.getString(Const.OUTPUT_FIELD);
            String outputDataType = it.getString(Const.OUTPUT_DATA_TYPE);
            addEnumTable(outputDataType);
            String outputDescription = it.getString(Const.OUTPUT_DESCRIPTION);
            // Output rows carry no flags, so the three-argument form is used.
            apiStruct.put(outputField, new ApiToXmlPropStruct(outputField, outputDataType, outputDescription));
            if (!ApiToXmlUtil.isEntries(outputDataType)) {
                supplier.add(it);
            }
        }
    }

    @Override
    protected void setOutputTable() {
        DynamicObjectCollection params = api.getDynamicObjectCollection(Const.OUTPUTS);
        setTable(params, Const.OUTPUT_FIELD, meta, ApiToXmlUtil.isInput(Const.OUTPUT_FIELD));
    }

    /**
     * Builds rows the same way as setInput, including the schema fallback for type and
     * description, but without the pk, need and jk columns.
     */
    @Override
    public void setOutput(ApiToXmlPropStruct it, int ik, int deep, int line, int size) {
        List<Object> output = (List<Object>) info.get(Const.OUTPUT_TABLE);
        if (output == null) {
            output = new ArrayList<>(8);
        }
        Map<String, Object> item = new HashMap<>(7);
        item.put(Const.INDEX, ik);
        item.put(Const.FIELD, ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + ApiToXmlUtil.formatName(meta, it.getName()));
        String dataType = CommonUtil.isEmpty(it.getDataType()) ? ApiToXmlUtil.getProperty(meta, it.getName(), Const.DATA_TYPE) : it.getDataType();
        item.put(Const.DATATYPE, dataType);
        String desc = CommonUtil.isEmpty(it.getDesc()) ? ApiToXmlUtil.getProperty(meta, it.getName(), Const.PROP_LABLE) : it.getDesc();	//重新获取描述
        item.put(Const.DESC, ApiToXmlUtil.formatDesc(desc));
        output.add(item);
        info.put(Const.OUTPUT_TABLE, output);
    }

    /**
     * Returns true when the API has at least one filter entry.
     */
    public static boolean hasFilter(DynamicObject api) {
        return !CollectionUtils.isEmpty(api.getDynamicObjectCollection(FILTER_ENTRIES));
    }

    @Override
    protected void setSample(Map<String, Object> requires, String sampleName, DynamicObject meta, boolean isInput) {
        String sample;
        if (isInput) {
            Object inputData;
            // EXECUTE operations and filtered APIs use the parameter form of the sample, and all
            // others use the plain object form. Both are built from the schema id and the required
            // fields.
            if ("EXECUTE".equals(api.getString(Const.OPERATION)) || hasFilter(api)) {
                inputData = JsonSampleUtil.toJSONObjectParam(meta.getLong(Const.ID), requires);
            } else {
                inputData = JsonSampleUtil.toJSONObject(meta.getLong(Const.ID), requires);
            }
            // Pretty printing indents with tabs, which are replaced by four spaces.
            // WriteMapNullValue keeps null-valued keys, so such fields still appear in the sample.
            sample = JSON.toJSONString(inputData, new SerializerFeature[]{SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue}).replace(Const.TABLE_MARK_THREE, Const.TABLE_FOUR_SPACE);
        } else {
            sample = ApiToXmlUtil.getOutputJsonExample(api, meta);
        }
        // Every newline becomes a Word paragraph break, so the sample shows line by line in the
        // document.
        sample = sample.replace(Const.TABLE_MARK_FOUR, Const.TABLE_MARK_TWO);
        info.put(sampleName, sample);
    }

    /**
     * Adds an enum lookup table under complexModel only when the schema type is neither TABLE nor
     * VIEW. The list is created on first use, and a title already present is skipped, so an enum
     * used by several fields appears once.
     */
    private void setEnumTable(String dataType, String dataSchema) {
        String type = meta.getString(Const.TYPE);
        if (MetaType.TABLE.name().equals(type) || MetaType.VIEW.name().equals(type)) {
            return;
        }
        List<Map<String, Object>> complexModel = (List<Map<String, Object>>) info.get(Const.COMPLEXMODEL);
        if (null == complexModel) {
            complexModel = new ArrayList<>();
        }
        // The title joins type and schema; for example, type X with schema s1 gives X(s1).
        String title = dataType + "(" + dataSchema + ")";
        if (!isInfoHasThisEnum(title, complexModel)) {
            Map<String, Object> item = new HashMap<>(2);
            item.put(Const.TITLE, title);
            List<Map<String, Object>> complexModelTable = getEnum(meta, dataSchema);
            item.put("table", complexModelTable);
            complexModel.add(item);
            info.put(Const.COMPLEXMODEL, complexModel);
        }
    }

    /**
     * Compares the title with every string value in each existing entry. Only the title value is a
     * string, because the table value is a list.
     */
    private boolean isInfoHasThisEnum(String title, List<Map<String, Object>> complexModel) {
        for (Map<String, Object> enumModel : complexModel) {
            for (Map.Entry<String, Object> entry : enumModel.entrySet()) {
                if (title != null && entry.getValue() instanceof String) {
                    if (title.equals(entry.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An unresolved schema yields an empty table rather than null, so the enum entry is still
     * added with no rows.
     */
    private List<Map<String, Object>> getEnum(DynamicObject meta, String dataSchema) {
        DynamicObject dynamicObject = JsonSampleUtil.findMetaByDataSchema(meta, dataSchema);
        if (dynamicObject == null) {
            return Collections.emptyList();
        }
        DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("consts_entryentity");
        return getEnumTable(entries);
    }

    private List<Map<String, Object>> getEnumTable(DynamicObjectCollection entries) {
        // Rows are numbered from 1 in entry order. Each row maps the constant's value, label and
        // remark to name, desc and other.
        int index = 0;
        List<Map<String, Object>> table = new ArrayList<>(8);
        for (DynamicObject it : entries) {
            Map<String, Object> item = new HashMap<>(4);
            index++;
            item.put(Const.INDEX, index);
            item.put(Const.NAME, it.getString("const_value"));
            item.put(Const.DESC, it.getString("const_label"));
            item.put("other", it.getString("const_remark"));
            table.add(item);
        }
        return table;
    }
}
