/*
 * Writes the PDF API document for one service-flow API record into an iText Document supplied by
 * the caller, which this code never opens or closes. generatePdf adds the sections in a fixed
 * order: the title, call URL, method and request-header table, then the input table, the output
 * table, and finally the JSON samples. The input and output rows come from the variables of the
 * released version of the flow. A running row number is passed through the table helpers, and
 * variables of integration-object type are expanded into rows taken from their metadata schema.
 * The record's asyn flag decides whether the output shows only a process-instance id plus the
 * result-query tables and samples, or the full output structure.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.serviceflow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.openapi.v2.IscApiUtil;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PdfGenerator;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;

/**
 * @Description pdf生成器
 */
public class ServiceFlowApiDocGenerator implements PdfGenerator {

    private static final String SUCCESS = "success";

    /**
     * Relative widths of the five table columns: number, field, description, data type,
     * multi-valued. The field column is widest because it carries the indentation for nested rows.
     */
    private static final float[] TABLEWIDTH = {12, 70, 50, 25, 20};

    /**
     * API record read by key for name, auth_required, asyn and service_flow_id; every section that
     * needs the flow resolves its released flow id from service_flow_id again.
     */
    private final DynamicObject sfApi;

    private final ApiInfo apiInfo;

    /**
     * Target document that every section is appended to in call order; paragraphs and tables
     * appear in the PDF in the order they are added.
     */
    protected Document pdf;

    public ServiceFlowApiDocGenerator(Document pdf, DynamicObject sfApi, ApiInfo apiInfo) {
        this.pdf = pdf;
        this.sfApi = sfApi;
        this.apiInfo = apiInfo;
    }

    /**
     * Puts one sample entry for var into input, keyed by the variable name. Integration-object
     * variables get the placeholder map from ApiToXmlUtil.getMap(), and all other variables get
     * defaultValue. Array variables get a one-element list instead, so an array string variable
     * "codes" with default "A" becomes "codes": ["A"].
     */
    public static void setSampleStructByIsVariant(Map<String, Object> input, Variable var, String defaultValue) {
        boolean isVariant = ApiToXmlUtil.isVariant(var.getType().toString());
        if (!((VariableImpl) var).isArray()) {
            if (isVariant) {
                input.put(var.getName(), ApiToXmlUtil.getMap());
            } else {
                input.put(var.getName(), defaultValue);
            }
        }else{
            // A single element is enough to show the array shape in the sample.
            List<Object> list = new ArrayList<>(1);
            if (isVariant) {
                list.add(ApiToXmlUtil.getMap());
            } else {
                list.add(defaultValue);
            }
            input.put(var.getName(), list);
        }
    }

    /**
     * OpenAPI文档生成-主方法
     */
    @Override
    public void generatePdf() {
        // The section order is the page order. DocumentException from any section stops the
        // remaining sections and is rethrown wrapped as PDF_WRITER_ERROR.
        try {
            addBasic();
            addInput();
            addOutput();
            addSample();
        } catch (DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }
    }

    /**
     * 基础说明
     */
    private void addBasic() throws DocumentException {
        addTitle();
        addurl();
        addMethod();
        addContentType();
    }

    /**
     * 标题(服务流程中文名)
     */
    private void addTitle() throws DocumentException {
        BaseFont baseFont = DocFileUtil.getBaseFont();
        Font font = new Font(baseFont, 16, Font.NORMAL);
        // The flow's display name from the API record, 16pt and centred, unlike the 14pt
        // left-aligned body text.
        addText(sfApi.getString("name"), font, Element.ALIGN_CENTER);
    }

    /**
     * 说明
     */
    private void addContentType() throws DocumentException {
        addNormalText("请求头部：");
        // Request-header table built by DocFileUtil with size arguments 12, 12, placed between its
        // caption and the token note.
        Element table = DocFileUtil.getRequestHeaderTable(12, 12);
        pdf.add(table);
        addNormalText("获取token详见：https://dev.example/docs/token");
    }

    /**
     * 请求类型
     */
    private void addMethod() throws DocumentException {
        addNormalText(apiInfo.getMethod());
    }

    /**
     * 请求URL
     */
    private void addurl() throws DocumentException {
        // The call URL comes from ApiInfo for this record. When auth_required is set, a caller
        // query-string placeholder is appended so the reader sees the parameter to fill in.
        String url = "API调用:" + apiInfo.getNewUrl(sfApi);
        if (sfApi.getBoolean("auth_required")) {
            url += "?caller={{caller}}";
        }
        addNormalText(url);
        // Asynchronous APIs return only an instance id, so the document also names the dispatcher
        // path used to query the result later.
        if (sfApi.getBoolean("asyn")) {
            addNormalText("结果查询URL:/kapi/app/iscb/SFApiOutputDispatcher");
        }
    }

    /**
     * 请求参数
     */
    private void addInput() throws DocumentException {
        // Only the released flow version is documented, so tables match what a call actually runs.
        long flowId = ServiceFlowParser.findReleasedFlowId(this.sfApi.getLong("service_flow_id"));
        List<? extends Variable> variables = ServiceFlowParser.getFlow(flowId).getInputVariables();

        // With no input variables, neither the caption nor an empty table is written.
        if (CollectionUtils.isEmpty(variables)) {
            return;
        }
        addInputAndOutputTitle("输入：（备注：输入的集成对象是map结构，分录是list结构，集成对象内输入参数可按实际需求填写）");
        PdfPTable table = createHeader();
        // index is the running row number returned by every row helper; line is the sibling
        // position among top-level variables, used for the tree indentation.
        int index = 0;
        int line = 0;
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);

        for (Variable var : variables) {
            // Top-level input variables sit at depth 0, and their schema properties are added
            // right after them at depth 1.
            index = setTableByVariable(table, index, font, var, line++, 0, variables.size());

            if (ApiToXmlUtil.isVariant(D.s(var.getType()))) {
                index = addInputOfVariant(table, index, font, var);
            }
        }
        pdf.add(table);
    }

    /**
     * 填表
     */
    private int addInputOfVariant(PdfPTable table, int index, Font font, Variable var) {
        // The variable's define attribute says where its structure comes from. Only the
        // isc_metadata_schema category (case-insensitive) is expanded; any other category adds no
        // rows and returns index unchanged.
        Map<String, Object> varDefine = (Map<String, Object>) var.getAttribute("define");

        if ("isc_metadata_schema".equalsIgnoreCase(D.s(varDefine.get("category")))) {
            // The define type value is used as the primary key of the isc_metadata_schema record.
            DynamicObject item = BusinessDataServiceHelper.loadSingle(D.s(varDefine.get("type")),
                "isc_metadata_schema");
            index = setTableByMeta(table, index, font, item, 1);
        }
        return index;
    }

    /**
     * Writes one five-cell row and returns index + 1. The name is indented by getPrefix(deep) and
     * getTabChar(deep, line, size), and the last column shows Y only for array variables.
     */
    private int setTableByVariable(PdfPTable table, int index, Font font, Variable var, int line, int deep, int size) {
        index++;
        addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
        addCell(table, font, ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + var.getName(), Element.ALIGN_LEFT);
        addCell(table, font, var.getTitle(), Element.ALIGN_LEFT);
        addCell(table, font, ApiToXmlUtil.translateType(D.s(var.getType())), Element.ALIGN_LEFT);
        addCell(table, font, ((VariableImpl) var).isArray() ? "Y" : "", Element.ALIGN_LEFT);
        return index;
    }


    /**
     * Lists every property of the schema at the given depth. A property of entries type is
     * followed by the properties of its sub-schema at depth + 1. Those sub-properties are written
     * flat and not expanded further. For example, two properties whose second is an entries type
     * with three fields, starting from index 1, produce rows 2 and 3 followed by 4 through 6.
     */
    private int setTableByMeta(PdfPTable table, int index, Font font, DynamicObject meta, int deep) {
        DynamicObjectCollection list = meta.getDynamicObjectCollection("prop_entryentity");

        int entryIndex = 0;
        for (DynamicObject metaEntry : list) {

            index = setTableColum(table, index, font, metaEntry, entryIndex++, deep, list.size());

            if (ApiToXmlUtil.isEntries(metaEntry.getString("data_type"))) {

                // The sub-schema is located inside meta by the property's data_schema value.
                DynamicObject metaEntries = JsonSampleUtil.findMetaByDataSchema(meta, metaEntry.getString("data_schema"));
                DynamicObjectCollection entryList = metaEntries.getDynamicObjectCollection("prop_entryentity");

                int line = 0;
                for (DynamicObject entry : entryList) {
                    index = setTableColum(table, index, font, entry, line++, deep + 1, entryList.size());
                }
            }
        }
        return index;
    }

    /**
     * Same row layout as setTableByVariable but read from a schema property entry. The
     * multi-valued cell is given null text.
     */
    private int setTableColum(PdfPTable table, int index, Font font, DynamicObject entry, int line, int deep, int size) {
        index++;
        addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
        addCell(table, font, ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + entry.getString("prop_name"), Element.ALIGN_LEFT);
        addCell(table, font, entry.getString("prop_label"), Element.ALIGN_LEFT);
        addCell(table, font, ApiToXmlUtil.translateType(entry.getString("data_type")), Element.ALIGN_LEFT);
        addCell(table, font, null, Element.ALIGN_LEFT);
        return index;
    }

    /**
     * 添加输出表格
     */
    private void addOutput() throws DocumentException {
        // Asynchronous calls return only a process-instance id, so the output is a single-row
        // table. Synchronous calls get the id row, the output row and the full variable tree.
        boolean asyn = sfApi.getBoolean("asyn");
        if (asyn) {
            addInputAndOutputTitle("输出流程实例id");
            PdfPTable table = getAsynOutputPdfPTable();
            pdf.add(table);
        } else {
            PdfPTable table = getSyncOutputPdfPTable();
            pdf.add(table);
        }
    }

    private void addQueryOutputTable() throws DocumentException {
        addInputAndOutputTitle("查询结果输出：");
        PdfPTable table = createHeader();

        // The four fixed rows take numbers 1 to 4, so the output variables listed next start at 5.
        int index = 0;
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);

        index++;
        addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
        addCell(table, font, "id", Element.ALIGN_LEFT);
        addCell(table, font, "流程实例id", Element.ALIGN_LEFT);
        addCell(table, font, "长整数", Element.ALIGN_LEFT);
        addCell(table, font, "", Element.ALIGN_LEFT);

        index++;
        addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
        addCell(table, font, "number", Element.ALIGN_LEFT);
        addCell(table, font, "服务流程编码", Element.ALIGN_LEFT);
        addCell(table, font, "字符串", Element.ALIGN_LEFT);
        addCell(table, font, "", Element.ALIGN_LEFT);

        index++;
        addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
        addCell(table, font, "state", Element.ALIGN_LEFT);
        addCell(table, font, "流程状态", Element.ALIGN_LEFT);
        addCell(table, font, "字符串", Element.ALIGN_LEFT);
        addCell(table, font, "", Element.ALIGN_LEFT);

        index++;
        addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
        addCell(table, font, "output", Element.ALIGN_LEFT);
        addCell(table, font, "输出变量", Element.ALIGN_LEFT);
        addCell(table, font, "输出结构", Element.ALIGN_LEFT);
        addCell(table, font, "", Element.ALIGN_LEFT);


        // Output variables are nested under the output row. The running index is not returned
        // here, so this must stay the last thing added to the table.
        setOutputVariablesTable(table, index, font);
        pdf.add(table);
    }

    private void addQueryInputTable() throws DocumentException {
        addInputAndOutputTitle("查询结果输入：");
        PdfPTable table = createHeader();
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);

        // Fixed two-row table describing the id and limit parameters of the result query; it
        // matches the sample written by addAsynStateInputSample.
        addCell(table, font, String.valueOf(1), Element.ALIGN_CENTER);
        addCell(table, font, "id", Element.ALIGN_LEFT);
        addCell(table, font, "流程实例id", Element.ALIGN_LEFT);
        addCell(table, font, "长整数", Element.ALIGN_LEFT);
        addCell(table, font, "", Element.ALIGN_LEFT);


        addCell(table, font, String.valueOf(2), Element.ALIGN_CENTER);
        addCell(table, font, "limit", Element.ALIGN_LEFT);
        addCell(table, font, "查询日志行数", Element.ALIGN_LEFT);
        addCell(table, font, "整数", Element.ALIGN_LEFT);
        addCell(table, font, "", Element.ALIGN_LEFT);
        pdf.add(table);
    }

    /**
     * 获取output的表单
     */
    private PdfPTable getSyncOutputPdfPTable() throws DocumentException {
        addInputAndOutputTitle("输出：（备注：若输出集成对象，部分属性列在服务流程中未赋值可能为空）");
        PdfPTable table = createHeader();
        int index = 0;
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        // Adds rows 1 (id) and 2 (output), so output variables are numbered from 3.
        index = setIdAndOutput(table, index, font);

        setOutputVariablesTable(table, index, font);

        return table;
    }

    /**
     * Looks the released flow up again and writes each output variable at depth 1, under the
     * output row. Integration-object variables are expanded with their properties at depth 2 and
     * entry fields at depth 3.
     */
    private void setOutputVariablesTable(PdfPTable table, int index, Font font) {
        long flowId = ServiceFlowParser.findReleasedFlowId(this.sfApi.getLong("service_flow_id"));
        List<? extends Variable> variables =ServiceFlowParser.getFlow(flowId).getOutputVariables();
        int line = 0;
        for (Variable var : variables) {
            index = setTableByVariable(table, index, font, var, line++, 1, variables.size());

            boolean isVariant = ApiToXmlUtil.isVariant(D.s(var.getType()));
            if (isVariant) {
                index = addOutputOfVariant(table, index, font, var);
            }
        }
    }

    private int addOutputOfVariant(PdfPTable table, int index, Font font, Variable var) {
        Map<String, Object> varDefine = (Map<String, Object>) var.getAttribute("define");

        if ("isc_metadata_schema".equalsIgnoreCase(D.s(varDefine.get("category")))) {
            DynamicObject item = BusinessDataServiceHelper.loadSingle(D.s(varDefine.get("type")),
                "isc_metadata_schema");
            // Depth 2, one level deeper than addInputOfVariant uses, because output variables
            // themselves already sit at depth 1.
            index = setTableByMeta(table, index, font, item, 2);
        }
        return index;
    }

    private PdfPTable getAsynOutputPdfPTable() throws DocumentException {
        // No caption here; addOutput writes it before adding this table.
        PdfPTable table = createHeader();
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        addCell(table, font, String.valueOf(1), Element.ALIGN_CENTER);
        addCell(table, font, "id", Element.ALIGN_LEFT);
        addCell(table, font, "流程实例id", Element.ALIGN_LEFT);
        addCell(table, font, "长整数", Element.ALIGN_LEFT);
        addCell(table, font, "", Element.ALIGN_LEFT);

        return table;
    }

    private int setIdAndOutput(PdfPTable table, int index, Font font) {
        index++;
        addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
        addCell(table, font, "id", Element.ALIGN_LEFT);
        addCell(table, font, "流程实例id", Element.ALIGN_LEFT);
        addCell(table, font, "长整数", Element.ALIGN_LEFT);
        addCell(table, font, "", Element.ALIGN_LEFT);

        index++;
        addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
        addCell(table, font, "output", Element.ALIGN_LEFT);
        addCell(table, font, "输出参数", Element.ALIGN_LEFT);
        addCell(table, font, "输出结构", Element.ALIGN_LEFT);
        addCell(table, font, "", Element.ALIGN_LEFT);
        return index;
    }

    /**
     * 头部字段
     */
    private PdfPTable createHeader() throws DocumentException {
        // setHeaderRows(1) marks the bold caption row as the header, which iText repeats when a
        // table breaks across pages.
        PdfPTable table = new PdfPTable(5);
        table.setWidths(TABLEWIDTH);
        table.setWidthPercentage(100);
        Font font = DocFileUtil.getSpecificFont(12, Font.BOLD);
        addCell(table, font, "序号", Element.ALIGN_CENTER);
        addCell(table, font, "字段", Element.ALIGN_CENTER);
        addCell(table, font, "描述", Element.ALIGN_CENTER);
        addCell(table, font, "数据类型", Element.ALIGN_CENTER);
        addCell(table, font, "是否多值", Element.ALIGN_CENTER);
        table.setHeaderRows(1);
        return table;
    }

    /**
     * 请求参数和输出参数
     */
    private void addInputAndOutputTitle(String text) throws DocumentException {
        addNormalText(text);
    }

    /**
     * 请求样例和输出样例
     */
    private void addSample() throws DocumentException {
        addInputSample();
        addOutputSample();
    }

    /**
     * 请求示例
     */
    private void addInputSample() throws DocumentException {
        long flowId = ServiceFlowParser.findReleasedFlowId(this.sfApi.getLong("service_flow_id"));
        List<? extends Variable> variables = ServiceFlowParser.getFlow(flowId).getInputVariables();
        // HashMap gives no key order, so the sample may list variables in a different order than
        // the table.
        Map<String, Object> input = new HashMap<>();
        setSampleStruct(variables, input);
        // PrettyFormat indents with tabs, replaced by four spaces below. WriteMapNullValue keeps
        // variables without a default visible as null.
        String json = JSON.toJSONString(input, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText("输入样例：\n" + json.replaceAll("\t", "    "));
    }

    private void setSampleStruct(List<? extends Variable> variables, Map<String, Object> input) {
        for (Variable var : variables) {
            // The default shown is the first element of the variable's init value when D.s finds
            // one; otherwise it is null.
            String defaultValue = D.s(var.getInitValue()) == null ? null : ((String[]) var.getInitValue())[0];
            setSampleStructByIsVariant(input, var, defaultValue);
        }
    }

    /**
     * 输出结构
     */
    private void addOutputSample() throws DocumentException {
        long flowId = ServiceFlowParser.findReleasedFlowId(this.sfApi.getLong("service_flow_id"));
        // For asynchronous APIs the section order is: id response, error, query input table, query
        // output table, query input sample, query output sample. For synchronous APIs it is only
        // the output sample followed by the error sample.
        boolean asyn = this.sfApi.getBoolean("asyn");
        if (asyn) {
            addAsynInstIdSample();
            addErrorSample();
            addQueryInputTable();
            addQueryOutputTable();
            addAsynStateInputSample();
            addAsynStateOutputSample(flowId);
        } else {
            addSyncOutputSample(flowId);
            addErrorSample();
        }
    }

    private void addSyncOutputSample(long flowId) throws DocumentException {

        // LinkedHashMap keeps data first, ahead of any keys IscApiUtil.setOutputByVersion adds for
        // this API record.
        Map<String, Object> output = new LinkedHashMap<>();
        Map<String, Object> m = getOutputMap(flowId);
        // Sample body is {"id": 1, "output": {...}}, with output built the same way as the input
        // sample.
        Map<String, Object> map = new HashMap<>(2);
        map.put("id", 1);
        map.put("output", m);
        output.put("data", map);
        IscApiUtil.setOutputByVersion(output, sfApi);
        String json = JSON.toJSONString(output, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText("输出样例：\n" + json.replaceAll("\t", "    "));
    }

    private void addAsynStateInputSample() throws DocumentException {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", "1");
        data.put("limit", "1");
        String json = JSON.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText("查询流程实例结果输入：\n" + json.replaceAll("\t", "    "));
    }

    private void addAsynStateOutputSample(long flowId) throws DocumentException {

        // Fixed illustrative values in insertion order. log is a note that log lines appear only
        // when limit is greater than zero.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", "1");
        result.put("number", "num1");
        result.put("state", "complete");
        Map<String, Object> output = getOutputMap(flowId);

        result.put("output", output);
        result.put("log", "if limit>0,the log will be displayed.");

        String json = JSON.toJSONString(result, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);

        addNormalText("查询流程实例结果输出：\n" + json.replaceAll("\t", "    "));

    }

    private void addAsynInstIdSample() throws DocumentException {

        // Same envelope as the synchronous sample but data holds only the instance id.
        Map<String, Object> map = new HashMap<>(2);
        map.put("id", 1);
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("data", map);
        IscApiUtil.setOutputByVersion(output, sfApi);
        String json = JSON.toJSONString(output, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText("输出样例：\n" + json.replaceAll("\t", "    "));
    }

    private Map<String, Object> getOutputMap(long flowId) {
        List<? extends Variable> variables = ServiceFlowParser.getFlow(flowId).getOutputVariables();
        // Sized to the variable count because each variable adds exactly one key.
        Map<String, Object> m = new HashMap<>(variables.size());
        setSampleStruct(variables, m);
        return m;
    }

    /**
     * 错误格式
     */
    private void addErrorSample() throws DocumentException {
        Map<String, Object> errorOutput = new LinkedHashMap<>();
        // Version-specific error fields are filled first, then errorCode and message are set over
        // them, and any data key is dropped because a failure sample carries no payload.
        IscApiUtil.setErrorByVersion(errorOutput, sfApi);
        errorOutput.put("errorCode", "500");
        errorOutput.put("message", "错误堆栈详情");
        errorOutput.remove("data");
        addNormalText("失败样例：\n" + JSON.toJSONString(errorOutput, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    "));
    }

    private void addCell(PdfPTable table, Font font, String text, int align) {

        // Each call adds exactly one cell. A PdfPTable fills rows left to right, so callers must
        // add cells in multiples of five to keep rows aligned.
        PdfPCell cell = new PdfPCell();
        //设置单元格边框宽度
        cell.setBorderWidth((float) 0.25);
        //设置内填白(衬距),防止内容顶格
        cell.setPadding(3f);
        //合并行
        cell.setRowspan(1);
        //合并列
        cell.setColspan(1);
        //设置水平对齐
        cell.setHorizontalAlignment(align);
        //设置垂直居中
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        Phrase phrase = new Phrase();
        phrase.setFont(font);
        phrase.add(text);
        cell.setPhrase(phrase);
        table.addCell(cell);

    }

    /**
     * Body text style: the shared base font at 14pt, left aligned.
     */
    private void addNormalText(String text) throws DocumentException {
        BaseFont baseFont = DocFileUtil.getBaseFont();
        Font font = new Font(baseFont, 14, Font.NORMAL);
        addText(text, font, Element.ALIGN_LEFT);
    }

    private void addText(String text, Font font, int align) throws DocumentException {
        Paragraph p = new Paragraph();
        p.setFont(font);
        p.add(text);
        // 10pt after every paragraph separates the sections and samples.
        p.setSpacingAfter(10f);
        p.setAlignment(align);
        pdf.add(p);
    }
}
