/*
 * Writes the shared sections of a PDF document for a value-conversion API into a caller-supplied
 * iText Document. The constructor also loads the conversion rule record that the API record points
 * to and keeps it in vc for subclasses. Subclasses call addBasic first, which writes the title,
 * URL, HTTP method and request headers in that order, and then add their own tables and JSON
 * samples. Every piece of text passes through addText, which appends one aligned paragraph with
 * 10pt spacing after it.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.vc;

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

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.openapi.v2.IscApiUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PdfGenerator;

/**
 * 值转换pdf文档生成父类
 */
public abstract class AbstractVCDocGenerator implements PdfGenerator {
    private static final String SUCCESS = "success";
    protected Document pdf;

    protected DynamicObject vcApi;
    protected DynamicObject vc;
    private ApiInfo apiInfo;

    public AbstractVCDocGenerator(Document pdf, DynamicObject vcApi, ApiInfo apiInfo) {
        this.pdf = pdf;
        this.vcApi = vcApi;
        this.apiInfo = apiInfo;
        // Looks up the rule by the id found under the value_conver_rule.id path of the API record,
        // so each generator instance costs one load.
        this.vc = BusinessDataServiceHelper.loadSingle(vcApi.get("value_conver_rule.id"), "isc_value_conver_rule");
    }

    /**
     * The call order fixes the order of sections in the PDF.
     */
    protected void addBasic() throws DocumentException {
        addTitle();
        addURL();
        addMethod();
        addContentType();
    }

    /**
     * The title is 16pt and centered, so it stands out from the 14pt left-aligned body text.
     */
    protected void addTitle() throws DocumentException {
        BaseFont baseFont = DocFileUtil.getBaseFont();
        Font font = new Font(baseFont, 16, Font.NORMAL);
        addText(vcApi.getString("name"), font, Paragraph.ALIGN_CENTER);
    }

    private void addContentType() throws DocumentException {
        addNormalText("请求头部：");
        //添加请求头部
        pdf.add(DocFileUtil.getRequestHeaderTable(12, 12));
        addNormalText("获取token详见：https://developer.example/docs/token");
    }

    private void addMethod() throws DocumentException {
        addNormalText(apiInfo.getMethod());
    }

    /**
     * When auth_required is true, a caller placeholder is appended as the query string, so a URL u
     * becomes u?caller={{caller}}.
     */
    private void addURL() throws DocumentException {
        String url = apiInfo.getNewUrl(vcApi);
        if (vcApi.getBoolean("auth_required")) {
            url = url + "?caller={{caller}}";
        }
        addNormalText(url);
    }

    protected void addNormalText(String text) throws DocumentException {
        BaseFont baseFont = DocFileUtil.getBaseFont();
        Font font = new Font(baseFont, 14, Font.NORMAL);
        addText(text, font, Paragraph.ALIGN_LEFT);
    }


    /**
     * The font is set on the paragraph before the text is added, so the text is rendered in that
     * font.
     */
    protected void addText(String text, Font font, int align) throws DocumentException {
        Paragraph p = new Paragraph();
        p.setFont(font);
        p.add(text);//写入正常数据
        p.setSpacingAfter(10f);//这一行空格间隔
        p.setAlignment(align);
        pdf.add(p);
    }

    protected void addInputAndOutputTitle(String s) throws DocumentException {
        addNormalText(s);
    }

    /**
     * Each call appends exactly one cell. PdfPTable fills rows left to right, so in a three-column
     * table every three calls complete one row.
     */
    protected static void addCell(PdfPTable table, Font font, String text, int align) {
        PdfPCell cell = new PdfPCell();//pdf表格
        cell.setBorderWidth(0.25f);//边框宽度
        cell.setPadding(3);//补白
        cell.setRowspan(1);// 所占行数
        cell.setColspan(1);// 所占列数
        cell.setHorizontalAlignment(align);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);// 居中

        Phrase phrase = new Phrase();
        phrase.setFont(font);// 定格式
        phrase.add(text);// 写入正常数据
        cell.setPhrase(phrase);
        table.addCell(cell);
    }

    /**
     * The LinkedHashMap keeps keys in insertion order. Version-dependent fields go in first, then
     * errorCode and message overwrite any keys of the same name, and any data key is dropped.
     * WriteMapNullValue keeps null-valued keys in the output. The indent tabs from PrettyFormat
     * are replaced by four spaces.
     */
    protected void addErrorSample() throws DocumentException {
        //错误实例
        Map<String, Object> errorOutput = new LinkedHashMap<>();
        IscApiUtil.setErrorByVersion(errorOutput, vcApi);
        errorOutput.put("errorCode", "500");
        errorOutput.put("message", "错误堆栈详情");
        errorOutput.remove("data");
        String s = JSON.toJSONString(errorOutput, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText("失败样例：\n" + s.replaceAll("\t", "    "));
    }

    /**
     * Holds the API's configured value under "value". Because of WriteMapNullValue, a null value
     * is still printed as "value": null.
     */
    protected void addInputSample() throws DocumentException {
        //输入实例
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("value", vcApi.get("value"));
        String s1 = JSON.toJSONString(input, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText("输入样例：\n" + s1.replaceAll("\t", "    "));
    }

    protected void addOutputSample() throws DocumentException {
        //输出实例
        Map<String, Object> output = new LinkedHashMap<>();
        // The placeholder 1 is put first, so data leads the key order. setOutputByVersion can then
        // add keys after it or overwrite it.
        output.put("data", 1);
        IscApiUtil.setOutputByVersion(output, vcApi);
        String s2 = JSON.toJSONString(output, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
        addNormalText("输出样例：\n" + s2.replaceAll("\t", "    "));
    }
}
