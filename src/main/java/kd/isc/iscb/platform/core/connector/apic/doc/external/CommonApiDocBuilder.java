/*
 * Renders one API's metadata into an open PDF in this order: a centred title, then basic facts
 * (number, auth and logging flags, remark, URL, method, request headers), then an input field
 * table and an output field table, then pretty-printed JSON samples of input and output. Styles
 * and table header rows are built once in the constructor and reused for every row. The title and
 * remark come from the stored record and the rest comes from IscApiMeta. The version-2 check picks
 * both the URL form and the response envelope of the output sample.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.ApiClassify;
import kd.isc.iscb.platform.core.api.ApiUtil;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.apic.IscApiMeta;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.external.style.CellStyle;
import kd.isc.iscb.platform.core.connector.apic.doc.external.style.ParagraphStyle;
import kd.isc.iscb.platform.core.connector.apic.doc.external.style.TableStyle;
import kd.isc.iscb.util.dt.D;

/**
 * @Description 通用的api文档输出类，非平台接口均采用此方式导出
 **/
public class CommonApiDocBuilder extends AbstractDocBuilder {
    /**
     * Paragraph styles: the title is centred and body text is left-aligned.
     */
    private ParagraphStyle titleStyle;
    private ParagraphStyle basicStyle;

    /**
     * Cell styles: header cells, which are also used for the row number, left-aligned text cells,
     * and centred cells for the type and yes/no columns.
     */
    private CellStyle cellHeaderStyle;
    private CellStyle cellContentStyle;
    private CellStyle cellCenterStyle;

    /**
     * Table styles that carry the header row and column widths for the input and output tables.
     */
    private TableStyle inputStyle;
    private TableStyle outputStyle;

    /**
     * Returns a new builder on each call, so no style objects are shared between exports.
     */
    public static CommonApiDocBuilder getInstance() {
        return new CommonApiDocBuilder();
    }

    private CommonApiDocBuilder() {
        titleStyle = new ParagraphStyle(10, Element.ALIGN_CENTER);
        basicStyle = new ParagraphStyle(16, Element.ALIGN_LEFT);
        //初始化表格单元格的风格
        cellHeaderStyle = new CellStyle(Element.ALIGN_CENTER, Element.ALIGN_MIDDLE, 0.25f, 3, 1, 1);
        cellContentStyle = new CellStyle(Element.ALIGN_LEFT, Element.ALIGN_MIDDLE, 0.25f, 3, 1, 1);
        cellCenterStyle = new CellStyle(Element.ALIGN_CENTER, Element.ALIGN_MIDDLE, 0.25f, 3, 1, 1);
        // init input style;

        List<PdfPCell> icells = AbstractDocBuilder.buildCells(new String[]{"", "字段名", "数据类型", "数组", "必填", "字段描述", "默认值"}, cellHeaderStyle, DocFileUtil.getSpecificFont(11, Font.BOLD));
        // Seven widths, one per header label. Each input row adds exactly seven cells, so the
        // header labels, the widths and the cells added per row must change together.
        float[] iwidths = new float[]{2, 14, 8, 5, 5, 18, 8};
        inputStyle = new TableStyle(icells, iwidths, 100, Element.ALIGN_CENTER);
        // init output style;
        List<PdfPCell> ocells = buildCells(new String[]{"", "字段名", "数据类型", "数组", "字段描述"}, cellHeaderStyle, DocFileUtil.getSpecificFont(11, Font.BOLD));
        // Five columns for output, with no required or default-value column, matching the five
        // cells createOutPutTable adds per row.
        float[] owidths = new float[]{2, 14, 5, 5, 18};
        outputStyle = new TableStyle(ocells, owidths, 100, Element.ALIGN_CENTER);
    }

    /**
     * Wraps an iText DocumentException as PDF_WRITER_ERROR. The returned path belongs to a
     * document that is still open.
     */
    @Override
    public String addContent(IscApiMeta apiMeta, Pdf pdf) {
        try {
            return innerAddContent(pdf, apiMeta);
        } catch (DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }

    }

    private String innerAddContent(Pdf pdf, IscApiMeta apiMeta) throws DocumentException {
        // Loads selected properties of the record identified by the meta's id and type. The name
        // becomes the title and the description becomes the remark line.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(apiMeta.getId(), apiMeta.getType(),
                "name,description,not_publish");
        Document doc = pdf.getPdf();
        doc.add(titleStyle.buildElement(D.s(obj.get("name")), DocFileUtil.getSpecificFont(18, Font.NORMAL)));
        addBasicMessage(doc, apiMeta, obj);
        doc.add(basicStyle.buildElement("输入：", DocFileUtil.getSpecificFont(14, Font.NORMAL)));
        PdfPTable iTable = inputStyle.buildElement();
        // Both tables start numbering at 1 with an empty prefix and depth 0. The next number each
        // call returns is not used here.
        createInputTable(apiMeta.getInputs(), iTable, "", 0, 1);
        doc.add(iTable);
        doc.add(basicStyle.buildElement("输出：", DocFileUtil.getSpecificFont(14, Font.NORMAL)));
        PdfPTable oTable = outputStyle.buildElement();
        createOutPutTable(apiMeta.getOutputs(), oTable, "", 0, 1);
        doc.add(oTable);
        addNormalText(doc, "输入样例：");
        String iJsonStr = getInputParamSimpleString(apiMeta.getInputs());
        addNormalText(doc, iJsonStr);
        addNormalText(doc, "输出样例：");
        String oJsonStr = getOutputParamSimpleString(apiMeta.getDynamicObject(), apiMeta.getOutputs());
        addNormalText(doc, oJsonStr);
        return pdf.getPath();
    }

    private void addBasicMessage(Document doc, IscApiMeta apiMeta, DynamicObject obj) throws DocumentException {
        addNormalText(doc, "编码：" + apiMeta.getNumber());
        addNormalText(doc, "需要授权：" + converBool(apiMeta.isAuthRequired()));
        addNormalText(doc, "记录日志：" + converBool(apiMeta.isRecordLog()));
        // A null description is printed as an empty remark.
        addNormalText(doc, "备注：" + (obj.get("description") == null ? "" : D.s(obj.get("description"))));
        // The open-API number is the type's classify prefix joined directly to the API number. It
        // is then placed under either the v2 route path or the app path.
        String openApiNumber = ApiClassify.getPrefix(apiMeta.getType()) + apiMeta.getNumber();
        String url;
        if (ApiUtil.isVersion2Api(apiMeta.getDynamicObject())) {
            url = "URL:/kapi/v2/iscb/route/" + openApiNumber;
        } else {
            url = "URL:/kapi/app/iscb/" + openApiNumber;
        }
        // APIs that need authorisation get a caller query placeholder appended to the path.
        if (apiMeta.isAuthRequired()) {
            url = url + "?caller={{caller}}";
        }
        addNormalText(doc, url);
        addNormalText(doc, "调用方法：POST");
        addNormalText(doc, "请求头部：");
        Element table = DocFileUtil.getRequestHeaderTable(11f, 11f);
        doc.add(table);
        addNormalText(doc, "获取token详见：https://developer.example/docs/token-guide");

    }

    /**
     * Yes/no label used for the API flags and for the array and required columns.
     */
    private String converBool(boolean bool) {
        return bool ? "是" : "否";
    }


    /**
     * Each call adds a separate paragraph in the left-aligned body style with a size-14 normal
     * font.
     */
    private void addNormalText(Document doc, String text) throws DocumentException {
        doc.add(basicStyle.buildElement(text, DocFileUtil.getSpecificFont(14, Font.NORMAL)));


    }

    /**
     * @Description 获取输入参数的字符串
     **/
    public String getInputParamSimpleString(IscApiParam paramMeta) {
        // PrettyFormat indents with tabs, which are replaced with four spaces. WriteMapNullValue
        // keeps keys whose sample is null, such as fields of unknown type.
        Map<String, Object> map = parseParam(paramMeta);
        return JSON.toJSONString(map, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    ");

    }

    /**
     * @Description 获取输出参数的字符串
     **/
    public String getOutputParamSimpleString(DynamicObject apiMeta, IscApiParam param) {
        // Wraps the data sample in a response envelope. Version-2 APIs show status true with a
        // null errorCode and message; others show success true and errorCode success. Null values
        // are kept in the JSON here as well.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("data", parseParam(param));
        if (ApiUtil.isVersion2Api(apiMeta)) {
            map.put("status", Boolean.TRUE);
            map.put("errorCode", null);
            map.put("message", null);
        } else {
            map.put("success", Boolean.TRUE);
            map.put("errorCode", "success");
        }
        return JSON.toJSONString(map, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replaceAll("\t", "    ");

    }


    /**
     * Adds seven cells per field (one table row) in header order, and recurses into a field's
     * schema right after its row, so children appear under their parent. index is the running row
     * number shared across levels, and the next unused number is returned. Example: fields a (with
     * children x and y) and b give rows 1 a, 2 x, 3 y, 4 b, and the call returns 5.
     */
    private int createInputTable(IscApiParam paramMeta, PdfPTable table, String preFix, int deep, int index) {
        //创建列表 1.加序号，
        List<IscApiParam.Field> fields = paramMeta.getFields();
        Font tableContentFont = DocFileUtil.getSpecificFont(11, Font.NORMAL);
        for (int i = 0; i < fields.size(); i++) {
            IscApiParam.Field field = fields.get(i);
            this.addCell(table, this.cellHeaderStyle, D.s(index++), tableContentFont);
            // Indentation grows by four spaces per level and nested names get a tree branch. At
            // depth 1, for example, the first child shows as "    ├ x" and the last as "    └ y".
            this.addCell(table, this.cellContentStyle, preFix + getTabChar(deep, i, fields.size()) + field.getName(), tableContentFont);
            this.addCell(table, this.cellCenterStyle, translateType(field.getDataType()), tableContentFont);
            this.addCell(table, this.cellCenterStyle, converBool(field.isArray()), tableContentFont);
            this.addCell(table, this.cellCenterStyle, converBool(field.isRequired()), tableContentFont);
            this.addCell(table, this.cellContentStyle, field.getTitle(), tableContentFont);
            this.addCell(table, this.cellContentStyle, D.s(field.getDefaultValue()), tableContentFont);
            if (field.getSchema() != null) {
                // Taking index from the recursive call keeps the numbering continuous after the
                // child rows.
                index = createInputTable(field.getSchema(), table, preFix + "    ", deep + 1, index);
            }
        }
        return index;
    }


    /**
     * Same walk as createInputTable, but with five cells per row, leaving out the required and
     * default-value columns.
     */
    private int createOutPutTable(IscApiParam paramMeta, PdfPTable table, String preFix, int deep, int index) {
        //创建列表 1.加序号，
        List<IscApiParam.Field> fields = paramMeta.getFields();
        Font tableContentFont = DocFileUtil.getSpecificFont(11, Font.NORMAL);
        for (int i = 0; i < fields.size(); i++) {
            IscApiParam.Field field = fields.get(i);
            this.addCell(table, this.cellHeaderStyle, D.s(index++), tableContentFont);
            this.addCell(table, this.cellContentStyle, preFix + getTabChar(deep, i, fields.size()) + field.getName(), tableContentFont);
            this.addCell(table, this.cellCenterStyle, translateType(field.getDataType()), tableContentFont);
            this.addCell(table, this.cellCenterStyle, converBool(field.isArray()), tableContentFont);
            this.addCell(table, this.cellContentStyle, field.getTitle(), tableContentFont);
            if (field.getSchema() != null) {
                index = createOutPutTable(field.getSchema(), table, preFix + "    ", deep + 1, index);
            }
        }
        return index;
    }

    /**
     * Top-level names get no branch. At deeper levels every field except the last gets ├ and the
     * last gets └, so a lone child shows └.
     */
    private String getTabChar(int deep, int index, int len) {
        if (deep == 0) {
            return "";
        }
        if (index < len - 1)
            return "├ ";
        else {
            return "└ ";
        }
    }

    /**
     * PdfPTable starts a new row after as many cells as it has columns.
     */
    private void addCell(PdfPTable table, CellStyle style, String text, Font font) {
        table.addCell(style.buildElement(text, font));
    }

}
