/*
 * Renders a trigger API's documentation into an iText PDF Document: a centred title, the URL, the
 * HTTP method and a request header block, then field tables and JSON samples that subclasses write
 * in their own order. The constructor loads the trigger, the data copy record (held twice, as dc
 * and as schema) and that record's source and target metadata schemas, and later steps read these
 * fields. Field tables come from setTable, which asks the subclass for property structs, gets a
 * nested field map from the chosen metadata, and walks that map recursively with setColum.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.trigger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.openapi.v2.IscApiUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ApiToXmlPropStruct;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.Const;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PdfGenerator;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.CommonUtil;

public abstract class AbstractTriggerDocGenerator implements PdfGenerator, Const {

    private static final String SUCCESS = "success";

    protected  Document pdf;
    private DynamicObject triggerApi;
    protected DynamicObject trigger;
    protected DynamicObject dc;
    private ApiInfo apiInfo;
    protected final DynamicObject schema;
    protected final DynamicObject srcMeta;
    protected final DynamicObject tarMeta;
    /**
     * Relative widths of the four field-table columns (sequence, field, data type, description).
     * They sum to 100, so each value reads as a share of the table width.
     */
    private static final float[] WIDTHS = {8, 25, 35, 32};

    /**
     * The source_schema and target_schema references of the data copy are dereferenced directly
     * here, so the data copy needs both set before a generator can be built.
     */
    public AbstractTriggerDocGenerator( Document pdf, DynamicObject triggerApi, ApiInfo apiInfo) {
        this.pdf = pdf;
        this.triggerApi = triggerApi;
        this.trigger = BusinessDataServiceHelper.loadSingle(triggerApi.get("trigger_id"), "isc_data_copy_trigger");
        this.dc = BusinessDataServiceHelper.loadSingle(triggerApi.get("data_copy_id"), "isc_data_copy");
        this.apiInfo = apiInfo;
        this.schema = BusinessDataServiceHelper.loadSingle(triggerApi.get("data_copy_id"), "isc_data_copy");
        this.srcMeta = BusinessDataServiceHelper.loadSingle(schema.getDynamicObject("source_schema").getPkValue(), "isc_metadata_schema");
        this.tarMeta = BusinessDataServiceHelper.loadSingle(schema.getDynamicObject("target_schema").getPkValue(), "isc_metadata_schema");
    }

    /**
     * Order matters here: the subclass's setApiStruct fills supplier, and existPuts then reads it
     * to build the nested field map. isInput picks the source metadata for input and the target
     * metadata for output. The title is written only for non-empty params, but the header-only
     * table is added either way.
     */
    protected void setTable(DynamicObjectCollection params, String field, boolean isInput) throws DocumentException {
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        List<DynamicObject> supplier = new ArrayList<DynamicObject>();
        Map<String, ApiToXmlPropStruct> apiStruct = setApiStruct(params, isInput, supplier);
        DynamicObject meta = isInput ? srcMeta : tarMeta;
        Map<String, Object> requires = ApiToXmlUtil.existPuts(meta, field, supplier);
        if(isInput && !params.isEmpty()) {
            addInputAndOutputTitle("输入:");
        }else if(!isInput && !params.isEmpty()){
            addInputAndOutputTitle("输出:");
        }
        PdfPTable tableWithHeader = createTableHeader();
        setColum(tableWithHeader, font, null, requires, apiStruct, isInput, 0, 0);
        pdf.add(tableWithHeader);
    }

    public abstract Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection puts, boolean isInput, List<DynamicObject> supplier);
    /**
     * Walks one level of the nested field map and writes one row per key, recursing into map
     * values. seq is shared across levels and returned, so numbering runs straight through nested
     * fields. For example, {a:1, b:{c:1, d:1}, e:1} numbers a=1, b=2, c=3, d=4, e=5. The return
     * value is the last number used.
     */
    protected int setColum(PdfPTable table, Font font, String parentName, Map<String, Object> requires,
                           Map<String, ApiToXmlPropStruct> apiStruct, boolean isInput, int seq, int deep) {
        int line = 0;
        for (Map.Entry<String, Object> entry : requires.entrySet()) {

            // The dotted path from the root is the key into apiStruct. For example, key c under
            // parent b looks up "b.c".
            String fullName = parentName == null ? entry.getKey() : parentName + '.' + entry.getKey();
            // A field with no struct gets a placeholder with a null type and description, so
            // setCell falls back to the metadata's data_type and prop_label.
            ApiToXmlPropStruct apiToXmlPropStruct = apiStruct.get(fullName) == null ?
                    new ApiToXmlPropStruct(fullName, null, null) : apiStruct.get(fullName);
            // An Integer value paired with a reference data type tells setDesc to refresh that
            // struct's description before the row is drawn.
            if (entry.getValue() instanceof Integer && apiStruct.get(fullName) != null
                    && ApiToXmlUtil.isRef(apiStruct.get(fullName).getDataType())) {
                apiStruct.get(fullName).setDesc();
            }
            seq+=1;
            setCell(table, font, apiToXmlPropStruct, seq, isInput, deep, line++, requires.size());
            if (entry.getValue() instanceof Map) {
                // deep is raised for the child call and then lowered again, so later siblings at
                // this level keep their own indent depth.
                seq = setColum(table, font, fullName, (Map<String, Object>) entry.getValue(), apiStruct, isInput, seq, ++deep);
                deep--;
            }
        }
        return seq;
    }

    /**
     * Writes exactly four cells, which is one full row of the four-column table. line and size
     * give the field's position among its siblings, and getTabChar uses them with deep to build
     * the tree prefix.
     */
    private void setCell(PdfPTable table, Font font,
                         ApiToXmlPropStruct prop, int seq, boolean isInput, int deep, int line, int size) {
            addCell(table, font, String.valueOf(seq), Element.ALIGN_CENTER);
            DynamicObject meta = isInput ? this.srcMeta : this.tarMeta;
            addCell(table, font, ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep, line, size) + ApiToXmlUtil.formatName(meta, prop.getName()), Element.ALIGN_LEFT);
            String dataType = CommonUtil.isEmpty(prop.getDataType()) ? ApiToXmlUtil.getProperty(meta, prop.getName(), "data_type") : prop.getDataType();
            addCell(table, font, dataType, Element.ALIGN_LEFT);
            String desc = CommonUtil.isEmpty(prop.getDesc()) ? ApiToXmlUtil.getProperty(meta, prop.getName(), "prop_label") : prop.getDesc();
            addCell(table, font, ApiToXmlUtil.formatDesc(desc), Element.ALIGN_LEFT);
    }

    /**
     * Fixed order for the page head: title, URL, method, then the request header block.
     */
    protected void addBasic() throws DocumentException {
        addTitle();
        addURL();
        addMethod();
        addContentType();

    }

    protected void addTitle() throws DocumentException {
        BaseFont baseFont = DocFileUtil.getBaseFont();
        Font font = new Font(baseFont, 16, Font.NORMAL);
        addText(triggerApi.getString("name"), font, Element.ALIGN_CENTER);
    }

    private void addContentType() throws DocumentException {
        addNormalText("请求头部：");
        //添加表格
        Element table = DocFileUtil.getRequestHeaderTable(12F, 12F);
        pdf.add(table);
        addNormalText("获取token详见：https://developer.example/docs/token");
    }

    private void addMethod() throws DocumentException {
        addNormalText(apiInfo.getMethod());
    }

    /**
     * Trigger APIs that require auth get a caller query placeholder appended to the URL.
     */
    private void addURL() throws DocumentException {
        String url = apiInfo.getNewUrl(triggerApi);
        if (triggerApi.getBoolean("auth_required")) {
            url += "?caller={{caller}}";
        }
        addNormalText(url);
    }

    protected void addNormalText(String text) throws DocumentException {
        BaseFont baseFont = DocFileUtil.getBaseFont();
        Font font = new Font(baseFont, 14, Font.NORMAL);
        addText(text, font, Element.ALIGN_LEFT);
    }

    /**
     * Each call adds a new paragraph with 10 points of space below it, so consecutive texts never
     * run together.
     */
    protected void addText(String text, Font font, int align) throws DocumentException {
        Paragraph p = new Paragraph();
        p.setFont(font);
        p.add(text);
        //设置段落下空白
        p.setSpacingAfter(10);
        p.setAlignment(align);
        pdf.add(p);
    }

    protected void addInputAndOutputTitle(String text) throws DocumentException {
        addNormalText(text);
    }

    /**
     * PdfPTable fills its cells row by row, so a row is complete only after as many calls as the
     * table has columns. Callers must add cells in multiples of 4 or 3.
     */
    protected static void addCell(PdfPTable table, Font font, String text, int align) {
        PdfPCell cell = new PdfPCell();
        cell.setBorderWidth(0.25f);
        cell.setPadding(3);
        cell.setRowspan(1);
        cell.setColspan(1);
        cell.setHorizontalAlignment(align);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        Phrase phrase = new Phrase();
        phrase.setFont(font);
        phrase.add(text);
        cell.setPhrase(phrase);
        table.addCell(cell);
    }

    /**
     * setHeaderRows(1) marks the first row as the header, which iText repeats when the table
     * breaks across pages.
     */
    protected static PdfPTable createTableHeader() throws DocumentException {
        PdfPTable table = new PdfPTable(4);
        table.setWidths(WIDTHS);
        table.setWidthPercentage(100);
        Font font = DocFileUtil.getSpecificFont(12, Font.BOLD);
        addCell(table, font, "序号", Element.ALIGN_CENTER);
        addCell(table, font, "字段", Element.ALIGN_CENTER);
        addCell(table, font, "数据类型", Element.ALIGN_CENTER);
        addCell(table, font, "字段描述", Element.ALIGN_CENTER);
        table.setHeaderRows(1);
        return table;
    }

    /**
     * setErrorByVersion fills the version-specific error shape first. The puts that follow then
     * overwrite errorCode and message, and the data key is dropped. Tabs from fastjson's pretty
     * print are replaced with four spaces.
     */
    protected void addErrorSample() throws DocumentException {
        Map<String, Object> errorOutput = new LinkedHashMap<>();
        IscApiUtil.setErrorByVersion(errorOutput, triggerApi);
        errorOutput.put("errorCode", "500");
        errorOutput.put("message", "错误堆栈详情");
        errorOutput.remove("data");
        addNormalText("失败样例：\n" + JSON.toJSONString(errorOutput, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    "));
    }

    /**
     * Every parameter name maps to the sample value 1. Because the map is keyed by name, duplicate
     * names appear once. With no parameters, the literal text {\n} is written instead of
     * serialized JSON.
     */
    protected void addParamInputSample() throws DocumentException {
        DynamicObjectCollection params = dc.getDynamicObjectCollection("param_entries");
        if (params.isEmpty()) {
            addNormalText("输入样例：{\n}");
        } else {
            Map<String, Object> map = new LinkedHashMap<>();
            for (DynamicObject item : params) {
                String name = item.getString("params_name");
                map.put(name, 1);
            }
            String json = JSON.toJSONString(map, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
            addNormalText("输入样例：\n" + json.replaceAll("\t", "    "));
        }
    }

    /**
     * The sample body is built from the data copy's required source fields and its source schema
     * id, and it is nested under a top-level data key.
     */
    protected void addSourceObjectInputSample() throws DocumentException {
        Map<String, Object> requires = SQLUtil.prepareRequires(dc);
        Map<String, Object> input = new LinkedHashMap<>();
        long schemaId = dc.getLong("source_schema_id");
        JSONObject inputData = JsonSampleUtil.parseRequires(schemaId, requires);
        input.put("data", inputData);
        String inputJson = JSON.toJSONString(input, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText("输入样例：\n" + inputJson.replaceAll("\t", "    "));
    }

    /**
     * data is set to 1 before setOutputByVersion, so the version-specific fields are added around
     * that sample value, and LinkedHashMap keeps data first.
     */
    protected void addTargetExecutionOutputSample() throws DocumentException {
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("data", 1);
        IscApiUtil.setOutputByVersion(output, triggerApi);
        String outputJson = JSON.toJSONString(output, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText("输出样例：\n" + outputJson.replaceAll("\t", "    "));
    }
}
