/*
 * Writes a PDF page that documents one microservice API, reading everything from the given
 * microservice record and ApiInfo. generatePdf runs three stages in a fixed order: basic details
 * (title, URL, method, request headers, service info), then the input table, then the output
 * table. Every stage appends to the same shared pdf Document, so the call order is the order of
 * content on the page. Inputs and outputs come from the record's "inputs" and "outputs"
 * collections, and each becomes a four-column table whose rows are numbered from 1. Any
 * DocumentException is rethrown wrapped as ApicError.PDF_WRITER_ERROR.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.microservice;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PdfGenerator;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.util.dt.D;

public class MicroServiceApiDocGenerator implements PdfGenerator {


    /**
     * Relative column widths for sequence, field, type and description, summing to 157, so the
     * sequence column gets 12/157 of the table width.
     */
    private static final float[] TABLEWIDTH = new float[]{12f, 50f, 50f, 45f};
    private final DynamicObject microService;
    private final ApiInfo apiInfo;
    /**
     * The target document; this class only adds elements to it and never opens or closes it, so
     * the caller owns its lifecycle.
     */
    protected Document pdf;

    public MicroServiceApiDocGenerator(Document pdf, DynamicObject microService, ApiInfo apiInfo) {
        this.pdf = pdf;
        this.microService = microService;
        this.apiInfo = apiInfo;
    }

    @Override
    public void generatePdf() {
        try {
            // Order matters: each call appends after the previous one, so moving a call moves its
            // section in the PDF.
            addBasic();
            addInput();
            addOutput();

        } catch (DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }
    }

    private void addOutput() throws DocumentException {
        DynamicObjectCollection dynamicObjects = microService.getDynamicObjectCollection("outputs");
        // With no outputs, neither the heading nor the table is written.
        if (dynamicObjects.isEmpty()) {
            return;
        }
        addInputAndOutputTitle("输出:");
        PdfPTable pdfPTable = getOutputPdfPTable(dynamicObjects);
        pdf.add(pdfPTable);
    }

    private PdfPTable getOutputPdfPTable(DynamicObjectCollection dynamicObjects) throws DocumentException {
        PdfPTable table = createHeader();

        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        // Running row number; setOutputTable returns the updated value so rows read 1, 2, 3 in
        // collection order.
        int index = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            index = setOutputTable(table, index, font, dynamicObject);
        }
        return table;
    }

    private void addInputAndOutputTitle(String inputName) throws DocumentException {
        addNormalText(inputName);
    }

    private void addNormalText(String text) throws DocumentException {
        BaseFont baseFont = DocFileUtil.getBaseFont();
        Font font = new Font(baseFont, 14, Font.NORMAL);
        addText(text, font, Element.ALIGN_LEFT);
    }

    private void addInput() throws DocumentException {

        DynamicObjectCollection dynamicObjects = microService.getDynamicObjectCollection("inputs");
        if (dynamicObjects.isEmpty()) {
            return;
        }
        addInputAndOutputTitle("输入：");

        // Built the same way as the output table but inline, with the input_ field names.
        PdfPTable table = createHeader();
        int index = 0;
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        for (DynamicObject dynamicObject : dynamicObjects) {
            index = setInputTable(table, index, font, dynamicObject);
        }
        pdf.add(table);


    }

    /**
     * Increments before writing, so the first row shows 1, and returns the new count for the next
     * call; each call adds exactly four cells, which completes one row of the four-column table.
     */
    private int setInputTable(PdfPTable table, int index, Font font, DynamicObject dynamicObject) {

        index = index + 1;
        addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
        addCell(table, font, D.s(dynamicObject.get("input_field")), Element.ALIGN_LEFT);
        // The stored type code is shown through ApiToXmlUtil.translateType rather than raw.
        addCell(table, font, ApiToXmlUtil.translateType(D.s(dynamicObject.get("input_data_type"))), Element.ALIGN_LEFT);
        addCell(table, font, D.s(dynamicObject.get("input_description")), Element.ALIGN_LEFT);
        return index;
    }

    private int setOutputTable(PdfPTable table, int index, Font font, DynamicObject dynamicObject) {
        index = index + 1;
        addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
        addCell(table, font, D.s(dynamicObject.get("output_field")), Element.ALIGN_LEFT);
        addCell(table, font, ApiToXmlUtil.translateType(D.s(dynamicObject.get("output_data_type"))), Element.ALIGN_LEFT);
        addCell(table, font, D.s(dynamicObject.get("output_description")), Element.ALIGN_LEFT);
        return index;
    }

    private PdfPTable createHeader() throws DocumentException {
        // Four columns must match the four cells each row method adds, or rows would shift across
        // lines.
        PdfPTable table = new PdfPTable(4);
        table.setWidths(TABLEWIDTH);
        table.setWidthPercentage(100);
        Font font = DocFileUtil.getSpecificFont(12, Font.BOLD);

        addCell(table, font, "序号", Element.ALIGN_CENTER);
        addCell(table, font, "字段", Element.ALIGN_CENTER);
        addCell(table, font, "数据类型", Element.ALIGN_CENTER);
        addCell(table, font, "描述", Element.ALIGN_CENTER);
        // Marks the first row as header so it repeats when the table breaks across pages.
        table.setHeaderRows(1);
        return table;

    }


    /**
     * Despite the parameter name, alignCenter is whatever horizontal alignment the caller passes;
     * every cell is a single 1x1 cell with a thin border, 3pt padding and vertical centering.
     */
    private void addCell(PdfPTable table, Font font, String text, int alignCenter) {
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


    private void addBasic() throws DocumentException {
        // Title, URL, method, request headers and service info are written in this order.
        addTitle();
        addurl();
        addMethod();
        addContentType();
        addInfo();
    }

    private void addurl() throws DocumentException {
        String url = "API调用:" + apiInfo.getNewUrl(microService);
        // When the record requires authentication, a caller query placeholder is appended, e.g.
        // ".../api" becomes ".../api?caller={{caller}}".
        if (microService.getBoolean("auth_required")) {
            url += "?caller={{caller}}";
        }
        addNormalText(url);
    }

    private void addMethod() throws DocumentException {
        addNormalText(apiInfo.getMethod());
    }

    private void addContentType() throws DocumentException {
        addNormalText("请求头部：");
        // The request header table comes ready-built from DocFileUtil and is added as one element.
        Element table = DocFileUtil.getRequestHeaderTable(12f, 12f);
        pdf.add(table);
        addNormalText("获取token详见：https://docs.vendor.example/index/docsNew/6668c5c0-b547-4f55-8f74-cc6ea2f5c65c");
    }


    /**
     * Maps the codes bos, biz and isv to display labels; any other code is returned unchanged,
     * e.g. "xyz" stays "xyz".
     */
    private String getServiceType(String service_type) {

        switch (service_type) {
            case "bos":
                service_type = "平台";
                break;
            case "biz":
                service_type = "业务";
                break;
            case "isv":
                service_type = "二开";
                break;
        }
        return service_type;

    }

    private void addInfo() throws DocumentException {
        //服务类型
        addNormalText("微服务类型：" + getServiceType(microService.getString("service_type")));

        //cloudId和appId
        addNormalText("云ID或工厂类前缀（cloudId）：" + microService.get("cloudid"));
        addNormalText("应用ID（appId）：" + microService.get("appid"));

        //serviceName和method
        addNormalText("服务名称（serviceName）：" + microService.get("service_name"));
        addNormalText("方法名（method）：" + microService.get("method"));

        addNormalText("服务描述：" + microService.get("remark"));
        String version = microService.getString("openapi_version");
        // The open-platform section is written only when D.x of not_publish is false.
        if (!D.x(microService.get("not_publish"))) {
            // Only version "2" adds namespace and input/output parameter names; any other value,
            // including null, is labelled 1.0.
            if ("2".equals(version)) {
                addNormalText("开放平台版本：2.0");
                addNormalText("命名空间：" + microService.get("namespace"));
                addNormalText("输入参数名：" + microService.get("wsinputparam"));
                addNormalText("输出参数名：" + microService.get("wsoutputparam"));
            } else {
                addNormalText("开放平台版本：1.0");
            }
        }
    }

    private void addTitle() throws DocumentException {
        BaseFont baseFont = DocFileUtil.getBaseFont();
        Font font = new Font(baseFont, 16, Font.NORMAL);
        // The record name is the centered title, in 16pt, larger than the 14pt body text.
        addText(microService.getString("name"), font, Element.ALIGN_CENTER);
    }

    /**
     * One paragraph per call with 10pt spacing after it, so consecutive lines are evenly
     * separated.
     */
    private void addText(String text, Font font, int alignCenter) throws DocumentException {
        Paragraph p = new Paragraph();
        p.setFont(font);
        p.add(text);
        p.setSpacingAfter(10);
        p.setAlignment(alignCenter);
        pdf.add(p);
    }
}
