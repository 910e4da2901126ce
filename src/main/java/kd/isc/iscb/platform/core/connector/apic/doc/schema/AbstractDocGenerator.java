/*
 * Base for PDF documents of data-copy (schema) APIs, sharing the page layout, parameter tables and
 * JSON samples among subclasses. The constructor loads the data-copy record named by the API's
 * schema_id and then the source and target metadata schemas it points to; inputs are described
 * against the source schema and outputs against the target. Subclasses supply setApiStruct and
 * compose generatePdf from the protected pieces: addBasic, setTable and the sample writers.
 * setTable merges the subclass's parameter structures with the fields found in the metadata and
 * renders nested fields recursively with one running row number. Samples are
 * fastjson-pretty-printed maps with tabs turned into four spaces.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.schema;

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
import java.util.Collections;
import java.util.HashMap;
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
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.CommonUtil;

public abstract class AbstractDocGenerator implements PdfGenerator, Const {
    private static final String PROP_MESSAGE = "message";
    private static final String PROP_ERROR_CODE = "errorCode";
    private static final String PROP_DATA = "data";
    private static final String PROP_SUCCESS = "success";

    protected Document pdf;
    private DynamicObject schemaApi;
    /**
     * The isc_data_copy record loaded for this API; sample methods read its param entries and
     * source/target schema ids.
     */
    protected DynamicObject dc;
    private ApiInfo apiInfo;
    //表格各列列宽
    private static final float[] WIDTHS = new float[]{8f, 25f, 35f, 32f};
    /**
     * Source metadata describes input fields and target metadata output fields; both are loaded
     * once in the constructor.
     */
    protected final DynamicObject srcMeta;
    protected final DynamicObject tarMeta;

    public AbstractDocGenerator(Document pdf, DynamicObject schemaApi, ApiInfo apiInfo) {
        this.pdf = pdf;
        this.schemaApi = schemaApi;
        // dc must be loaded first because the two metadata loads read its source_schema and
        // target_schema references.
        dc = BusinessDataServiceHelper.loadSingle(schemaApi.get("schema_id"), "isc_data_copy");
        this.apiInfo = apiInfo;
        srcMeta = BusinessDataServiceHelper.loadSingle(dc.getDynamicObject("source_schema").getPkValue(), "isc_metadata_schema");
        tarMeta = BusinessDataServiceHelper.loadSingle(dc.getDynamicObject("target_schema").getPkValue(), "isc_metadata_schema");
    }

    //添加基本信息
    protected void addBasic() throws DocumentException {
        // Unlike the microservice document, no service-info section follows; subclasses add tables
        // and samples after this.
        addTitle();
        addURL();
        addMethod();
        addContentType();
    }

    //添加标题
    protected void addTitle()  throws DocumentException {
        BaseFont baseFont = DocFileUtil.getBaseFont();
        Font font = new Font(baseFont, 16, Font.NORMAL);
        addText(schemaApi.getString("name"), font, Element.ALIGN_CENTER);
    }
    //添加请求头部
    private void addContentType() throws DocumentException {
        addNormalText("请求头部：");
        Element table = DocFileUtil.getRequestHeaderTable(12f, 12f);
        pdf.add(table);
        addNormalText("获取token详见：https://docs.vendor.example/index/docsNew/6668c5c0-b547-4f55-8f74-cc6ea2f5c65c");
    }
    //添加请求方式
    private void addMethod() throws DocumentException  {
        addNormalText(apiInfo.getMethod());
    }
    //添加API
    private void addURL() throws DocumentException  {
        // Written without a label prefix; the caller query placeholder is appended only when
        // auth_required is true.
        String url = apiInfo.getNewUrl(schemaApi);
        if(schemaApi.getBoolean("auth_required")){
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
     * 向pdf文档中写文本
     * @param text 文本
     * @param font 字体样式
     * @param align 对齐方式
     */
    protected void addText(String text, Font font, int align) throws DocumentException {
        Paragraph p = new Paragraph();
        p.setFont(font);
        p.add(text);
        p.setSpacingAfter(10);
        p.setAlignment(align);
        pdf.add(p);
    }

    //添加输入输出
    protected void addInputAndOutputTitle(String inputName) throws DocumentException {
        addNormalText(inputName);
    }
    //设置表格
    protected void setTable(DynamicObjectCollection inputs,String field,boolean isIn) throws DocumentException {
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        List<DynamicObject> existPulls=new ArrayList<>();
        //参数记录
        Map<String,ApiToXmlPropStruct> apiStruct = setApiStruct(inputs,isIn,existPulls);
        //获取元数据中的字段
        DynamicObject DCSchema = isIn?srcMeta:tarMeta;
        Map<String,Object> requires = ApiToXmlUtil.existPuts(DCSchema, field, existPulls);
        //标题
        if (isIn && !inputs.isEmpty()) {
            addInputAndOutputTitle("输入:");
        }else if(!isIn && !inputs.isEmpty()){
            addInputAndOutputTitle("输出:");
        }
        //表格表头
        PdfPTable tableWithHeader = createTableHeader();
        //开始递归设置表格
        setColum(tableWithHeader,font,null,requires,apiStruct,isIn,0,0);
        //将table加入pdf文档
        pdf.add(tableWithHeader);
    }
    //获取参数结构
    public abstract Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection inputs,boolean isIn,List<DynamicObject> existPulls);

    //递归设置表格
    protected int setColum(PdfPTable table, Font font, String parent, Map<String,Object> requires,Map<String,ApiToXmlPropStruct> paramsMap,boolean isIn,int ik,int deep){
        int  line=0;
        for(Map.Entry<String,Object> entry : requires.entrySet()) {
            String s = parent == null ? entry.getKey() : (parent + '.' + entry.getKey());
            // A path with no structure gets a placeholder with null type and description, so
            // setCell falls back to metadata values.
            ApiToXmlPropStruct prop = paramsMap.get(s)==null?new ApiToXmlPropStruct(s,null,null):paramsMap.get(s);
            // Only for Integer leaf values whose data type ApiToXmlUtil.isRef accepts is
            // prop.setDesc() called.
            if(entry.getValue() instanceof Integer && ApiToXmlUtil.isRef(prop.getDataType())){
                prop.setDesc();
            }
            setCell(table,font,prop,++ik,isIn,deep,line++,requires.size());
            if(entry.getValue() instanceof Map){
                // ++deep before recursing and deep-- after keep the following siblings at their
                // own depth.
                ik= setColum(table,font,s,(Map<String,Object>)entry.getValue(),paramsMap,isIn,ik,++deep);
                deep--;
            }
        }
        return ik;
    }
    /**
     * Writes one four-cell row: number, the name with depth prefix and tree characters, data type,
     * and description. Empty type or description in the structure is taken from the metadata's
     * data_type or prop_label property.
     */
    private void setCell(PdfPTable table, Font font, ApiToXmlPropStruct prop,int ik,boolean isIn,int deep,int line,int size){
        addCell(table, font, String.valueOf(ik), Element.ALIGN_CENTER);
        DynamicObject dynamicObject = isIn?srcMeta:tarMeta;
        addCell(table, font, ApiToXmlUtil.getPrefix(deep) + ApiToXmlUtil.getTabChar(deep,line,size) + ApiToXmlUtil.formatName(dynamicObject, prop.getName()),Element.ALIGN_LEFT);
        String dataType = CommonUtil.isEmpty(prop.getDataType())?ApiToXmlUtil.getProperty(dynamicObject, prop.getName(), "data_type"):prop.getDataType();
        addCell(table, font, dataType, Element.ALIGN_LEFT);
        String desc= CommonUtil.isEmpty(prop.getDesc())?ApiToXmlUtil.getProperty(dynamicObject, prop.getName(), "prop_label"):prop.getDesc();
        addCell(table, font,  ApiToXmlUtil.formatDesc(desc), Element.ALIGN_LEFT);
    }

    protected static void addCell(PdfPTable table, Font font, String text, int alignCenter) {
        PdfPCell cell = new PdfPCell();
        cell.setBorderWidth(0.25f);
        cell.setPadding(3);
        cell.setRowspan(1);
        cell.setColspan(1);
        cell.setHorizontalAlignment(alignCenter);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        Phrase phrase = new Phrase();
        phrase.setFont(font);
        phrase.add(text);
        cell.setPhrase(phrase);
        table.addCell(cell);
    }

    /**
     * Same layout as the microservice table but with these widths and a field-description header;
     * static, so it reads no instance state.
     */
    protected static PdfPTable createTableHeader() throws DocumentException {
        PdfPTable table = new PdfPTable(4);
        table.setWidths(WIDTHS);
        table.setWidthPercentage(100);
        //设置表头
        Font font = DocFileUtil.getSpecificFont(12, Font.BOLD);
        addCell(table, font, "序号", Element.ALIGN_CENTER);
        addCell(table, font, "字段", Element.ALIGN_CENTER);
        addCell(table, font, "数据类型", Element.ALIGN_CENTER);
        addCell(table, font, "字段描述", Element.ALIGN_CENTER);
        table.setHeaderRows(1);
        return table;
    }

    //错误样例
    protected void addErrorSample() throws DocumentException  {
        Map<String,Object> errorOutput = new LinkedHashMap<>();
        // Version-specific error fields come first; errorCode and message are then overwritten and
        // data removed. LinkedHashMap keeps insertion order, and a key already present keeps its
        // original position in the JSON.
        IscApiUtil.setErrorByVersion(errorOutput,schemaApi);
        errorOutput.put(PROP_ERROR_CODE,"500");
        errorOutput.put(PROP_MESSAGE,"错误堆栈详情");
        errorOutput.remove(PROP_DATA);

        addNormalText("失败样例：\n" +
                JSON.toJSONString(errorOutput, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    "));
    }

    //自定义参数输入样例
    protected void addParamInputSample() throws DocumentException {
        // Each custom parameter name becomes a key with the placeholder value 1; duplicate names
        // collapse to one key. With no parameters a fixed empty object is shown.
        DynamicObjectCollection params = dc.getDynamicObjectCollection("param_entries");
        if (params.isEmpty()) {
            addNormalText("输入样例：{\n}");
        } else {
            Map<String, Object> map = new LinkedHashMap<>();
            for (DynamicObject item : params) {
                String name = item.getString("params_name");
                map.put(name, 1);
            }
            String s = JSON.toJSONString(map, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
            addNormalText("输入样例：\n" + s.replaceAll("\t", "    "));
        }
    }

    //添加输入样例
    protected void addSourceObjectInputSample() throws DocumentException {
        // The sample fields are built from the source schema and placed under a single "data" key.
        Map<String, Object> requires = SQLUtil.prepareRequires(dc);
        Map<String, Object> input = new LinkedHashMap<>();
        JSONObject inputData = JsonSampleUtil.parseRequires(dc.getLong("source_schema_id"), requires);
        input.put("data", inputData);
        String inputText = JSON.toJSONString(input, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText("输入样例：\n" + inputText.replaceAll("\t", "    "));
    }

    /**
     * 添加输出样例-写数据到目标对象
     */
    protected void addTargetObjectOutputSample() throws DocumentException  {
        // The target fields become one sample object, wrapped in a one-element list under data
        // before version-specific output fields are added.
        Map<String, Object> target = SQLUtil.prepareTargetFields(dc);
        JSONObject data = JsonSampleUtil.parseRequires(dc.getLong("target_schema_id"), target);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put(PROP_DATA,Collections.singletonList(data));
        IscApiUtil.setOutputByVersion(response,schemaApi);
        String s = JSON.toJSONString(response, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText("输出样例：\n" + s.replaceAll("\t", "    "));
    }

    /**
     * 添加输出样例-执行写操作
     */
    protected void addTargetExecutionOutputSample() throws DocumentException {
        Map<String, Object> output = new LinkedHashMap<>();
        // A HashMap, so the order of id, type and errorMessage in the printed JSON is not fixed,
        // unlike the outer map.
        Map<String,Object> response = new HashMap<>();
        response.put("id",1);
        response.put("type","UPDATE");
        response.put("errorMessage","null");
        output.put(PROP_DATA,Collections.singletonList(response));
        IscApiUtil.setOutputByVersion(output,schemaApi);
        String outputJson = JSON.toJSONString(output, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText("输出样例：\n" + outputJson.replaceAll("\t", "    "));
    }
}
