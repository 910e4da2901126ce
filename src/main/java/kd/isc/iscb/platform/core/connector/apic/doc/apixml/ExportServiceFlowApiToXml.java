/*
 * Builds the data for a document template that describes an API which starts a service flow. It
 * fills the shared info map with input and output tables and JSON samples. Both table builders
 * resolve the released flow behind the API's service_flow_id and walk its declared variables. Each
 * variable becomes one numbered row, and a variable whose define points at a metadata schema is
 * followed by rows for that schema's properties. One running index threads through every row
 * builder, so rows are numbered consecutively. The asyn flag picks both the template and whether
 * output is described directly or as a polled result.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import com.alibaba.fastjson.JSON;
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
import kd.isc.iscb.platform.core.connector.apic.doc.serviceflow.ServiceFlowApiDocGenerator;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;

public class ExportServiceFlowApiToXml extends AbstractExportApiToXml {

    /**
     * Column read from each schema property row to form the field name of its table row.
     */
    private static final String FIELD_PROP_NAME = "prop_name";

    public ExportServiceFlowApiToXml(DynamicObject api) {
        super(api);
        this.apiInfo = new ApiInfo("", api.getString("number"), "isc_apic_by_sf");
    }

    @Override
    protected String getFileName() {
        String templeteName = "xml/serviceFlowTemplete.xml";
        // Asynchronous APIs use a separate template, which matches the extra asynchronous result
        // section that setOutputTable fills when asyn is set.
        if (api.getBoolean("asyn"))
            templeteName = "xml/serviceFlowAsynTemplete.xml";
        return templeteName;
    }

    @Override
    protected void setInputTable() {
        long serviceFlowId = api.getLong("service_flow_id");
        // Variables come from the released flow found for the configured service flow, not from
        // the service flow record itself.
        long flowId = ServiceFlowParser.findReleasedFlowId(serviceFlowId);
        List<? extends Variable> variables = ServiceFlowParser.getFlow(flowId).getInputVariables();
        List<Object> input = new ArrayList<>();
        Map<String, Object> requires = new HashMap<>(variables.size());
        // index numbers rows across the whole table, nested schema rows included. line counts
        // position among top-level variables only.
        int index = 0;
        int line = 0;
        for (Variable var : variables) {
            String dataType = D.s(var.getType());
            // Depth 0 and the variable count let the helpers shape the field prefix for a
            // top-level entry. The returned index is the last row number used.
            index = setTableColumByVariable(index, var, dataType, input, line++, 0, variables.size());
            // The sample uses the first element of the variable's initial value array, or null
            // when no initial value is set.
            String defaultValue = var.getInitValue() == null ? null : ((String[])var.getInitValue())[0];
            setSampleStruct(requires, var, defaultValue);
            // Variant variables are expanded one level deeper, right after their own row, so
            // nested rows follow their parent in the table.
            if (ApiToXmlUtil.isVariant(dataType)) {
                index = setSampleVariant(input, index, var, 1);
            }
        }
        // Only the input sample is written here. meta is null because setSample below ignores it.
        setSample(requires, "inputSample", null, true);
        info.put("input_table", input);
    }

    /**
     * Returns the index unchanged when the variable's define is not a metadata-schema reference,
     * so no rows are added.
     */
    private int setSampleVariant(List<Object> input, int index, Variable var, int deep) {
        @SuppressWarnings("unchecked")
        Map<String, Object> varDefine = (Map<String, Object>)var.getAttribute("define");

        if ("isc_metadata_schema".equalsIgnoreCase(D.s(varDefine.get("category")))) {
            // 勾稽对象设置子单据值
            DynamicObject item = BusinessDataServiceHelper.loadSingle(D.s(varDefine.get("type")), "isc_metadata_schema");

            return setTableByMeta(input, index, item, deep);
        }
        return index;
    }

    /**
     * Emits one row per schema property at the given depth. A property of an entries type is
     * followed by rows for its sub-schema's properties at depth+1; properties of that sub-schema
     * are not expanded further.
     */
    private int setTableByMeta(List<Object> input, int index, DynamicObject meta, int deep) {
        int metaLine = 0;
        DynamicObjectCollection list = meta.getDynamicObjectCollection("prop_entryentity");

        for (DynamicObject metaEntry : list) {
            index = setTableColumByMeta(index, metaEntry, input, metaLine++, deep, list.size());

            if (ApiToXmlUtil.isEntries(metaEntry.getString("data_type"))) {
                // The sub-schema is located through the parent schema, using the property's
                // data_schema value.
                DynamicObject metaEntries =
                    JsonSampleUtil.findMetaByDataSchema(meta, metaEntry.getString("data_schema"));

                DynamicObjectCollection entryList = metaEntries.getDynamicObjectCollection("prop_entryentity");

                int line = 0;
                for (DynamicObject entry : entryList) {
                    index = setTableColumByMeta(index, entry, input, line++, deep + 1, entryList.size());
                }
            }
        }
        return index;
    }

    private int setTableColumByVariable(int index, Variable var, String dataType, List<Object> input, int line,
        int deep, int size) {
        // The index is pre-incremented, so numbering is 1-based: an incoming index of 0 yields row
        // 1 and returns 1.
        Map<String, Object> item = new HashMap<>(5);
        item.put("field", ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + var.getName());
        item.put("index", ++index);
        item.put("desc", var.getTitle());
        item.put("dataType", ApiToXmlUtil.translateType(dataType));
        // Array variables are flagged with the character Y; other variables get an empty string.
        item.put("isArray", ((VariableImpl)var).isArray() ? Character.valueOf('Y') : "");
        input.add(item);
        return index;
    }

    private int setTableColumByMeta(int index, DynamicObject entry, List<Object> input, int line, int deep, int size) {
        Map<String, Object> item = new HashMap<>(5);
        item.put("field", ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size)
            + entry.getString(FIELD_PROP_NAME));
        item.put("index", ++index);
        item.put("desc", entry.getString("prop_label"));
        item.put("dataType", ApiToXmlUtil.translateType(entry.getString("data_type")));
        // Schema property rows never carry an array flag.
        item.put("isArray", "");
        input.add(item);
        return index;
    }

    @Override
    protected void setOutputTable() {
        long serviceFlowId = api.getLong("service_flow_id");
        long flowId = ServiceFlowParser.findReleasedFlowId(serviceFlowId);
        List<? extends Variable> variables = ServiceFlowParser.getFlow(flowId).getOutputVariables();

        // Synchronous output puts the fixed rows id and output first (indices 1 and 2). The flow's
        // output variables follow at depth 1 from index 3, with variant expansions at depth 2, and
        // the sample has the shape {"id":1,"output":{...}}.
        if (!api.getBoolean("asyn")) {
            List<Object> output = new ArrayList<>(variables.size());
            int index = 0;
            index = setIdAndOutput(output, index);

            Map<String, Object> outVar = getOutputVariablesMap(variables, output, index);

            Map<String, Object> requires = new HashMap<>(2);
            requires.put("id", 1);
            requires.put("output", outVar);
            setSample(requires, "outputSample", null, false);
            info.put("output_table", output);
        } else {
            // This branch writes an output sample holding only the id and leaves output_table
            // unset. The full result shape goes to the separate asynchronous table and sample.
            Map<String, Object> requires = new HashMap<>(1);
            requires.put("id", 1);
            setSample(requires, "outputSample", null, false);
            setAsynOutput(variables);
        }
    }

    private void setAsynOutput(List<? extends Variable> variables) {
        int index = 0;
        // Capacity leaves room for the four fixed rows added before the variables.
        List<Object> asynOutput = new ArrayList<>(variables.size() + 5);
        // The fixed rows take indices 1 to 4, so the first output variable becomes row 5.
        index = setIdAndNumberState(asynOutput, index);

        Map<String, Object> outVar = getOutputVariablesMap(variables, asynOutput, index);
        Map<String, Object> asynRequires = new HashMap<>(2);
        // Values here are strings, unlike the numeric id in the synchronous sample.
        asynRequires.put("id", "1");
        asynRequires.put("number", "1");
        asynRequires.put("state", "complete");
        asynRequires.put("output", outVar);
        asynRequires.put("log", "if limit>0,the log will be displayed.");
        // Path given in the document for fetching asynchronous results.
        info.put("asynurl", "/kapi/app/iscb/SFApiOutputDispatcher");
        info.put("asynOutputTable", asynOutput);
        setSample(asynRequires, "asynOutputSample", null, false);
    }

    /**
     * 获取流程变量输出参数
     */
    private Map<String, Object> getOutputVariablesMap(List<? extends Variable> variables, List<Object> output,
        int index) {
        // Appends one row per variable to output and collects each variable's sample value into
        // the returned map. The final row number is not passed back to the caller.
        Map<String, Object> outVar = new HashMap<>(variables.size());
        int line = 0;
        for (Variable var : variables) {
            String dataType = D.s(var.getType());
            index = setTableColumByVariable(index, var, dataType, output, line++, 1, variables.size());
            String defaultValue = var.getInitValue() == null ? null : ((String[])var.getInitValue())[0];
            setSampleStruct(outVar, var, defaultValue);
            if (ApiToXmlUtil.isVariant(dataType)) {
                index = setSampleVariant(output, index, var, 2);
            }
        }
        return outVar;
    }

    private int setIdAndOutput(List<Object> output, int index) {
        Map<String, Object> idField = new HashMap<>(5);
        // Adds the rows id and output in that order and returns index + 2.
        idField.put("index", ++index);
        idField.put("field", "id");
        idField.put("dataType", "长整数");
        idField.put("isArray", "");
        idField.put("desc", "流程实例id");
        output.add(idField);

        Map<String, Object> outputField = new HashMap<>(5);
        outputField.put("index", ++index);
        outputField.put("field", "output");
        outputField.put("dataType", "输出结构");
        outputField.put("isArray", "");
        outputField.put("desc", "输出参数");
        output.add(outputField);
        return index;
    }

    private int setIdAndNumberState(List<Object> output, int index) {
        // Adds the rows id, number, state and output in that order and returns index + 4.
        Map<String, Object> idField = new HashMap<>(5);
        idField.put("index", ++index);
        idField.put("field", "id");
        idField.put("dataType", "长整数");
        idField.put("isArray", "");
        idField.put("desc", "流程实例id");
        output.add(idField);

        Map<String, Object> numberField = new HashMap<>(5);
        numberField.put("index", ++index);
        numberField.put("field", "number");
        numberField.put("dataType", "字符串");
        numberField.put("isArray", "");
        numberField.put("desc", "服务流程编码");
        output.add(numberField);

        Map<String, Object> stateField = new HashMap<>(5);
        stateField.put("index", ++index);
        stateField.put("field", "state");
        stateField.put("dataType", "字符串");
        stateField.put("isArray", "");
        stateField.put("desc", "流程状态");
        output.add(stateField);

        Map<String, Object> outputField = new HashMap<>(5);
        outputField.put("index", ++index);
        outputField.put("field", "output");
        outputField.put("dataType", "输出结构");
        outputField.put("isArray", "");
        outputField.put("desc", "输出参数");
        output.add(outputField);
        return index;
    }

    private void setSampleStruct(Map<String, Object> value, Variable var, String defaultValue) {

        // Sample values, including the variant case, are filled by the service flow doc
        // generator's helper.
        ServiceFlowApiDocGenerator.setSampleStructByIsVariant(value, var, defaultValue);

    }

    @Override
    protected void setInputApiStruct(DynamicObjectCollection inputs, Map<String, ApiToXmlPropStruct> apiStruct,
        List<DynamicObject> supplier) {
        // 不需要此方法
    }

    @Override
    protected void setOutputApiStruct(DynamicObjectCollection outputs, Map<String, ApiToXmlPropStruct> apiStruct,
        List<DynamicObject> supplier) {
        // 不需要此方法
    }

    @Override
    protected void setSample(Map<String, Object> requires, String sampleName, DynamicObject meta, boolean isInput) {
        // Pretty JSON keeps null-valued entries, and tabs become four spaces.
        String sample = JSON.toJSONString(requires, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue)
            .replace("\t", "    ");
        // Each newline becomes the end of a Word XML text run and paragraph plus the start of a
        // new one, padded with ideographic spaces. The sample then shows as separate indented
        // lines, stored under sampleName.
        sample = sample.replace("\n", "</w:t></w:r>\u3000</w:p><w:p><w:r><w:t>\u3000\u3000");
        info.put(sampleName, sample);
    }
}
