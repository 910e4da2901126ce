/*
 * Writes the PDF for a value-conversion API execute call. It writes the basic section, then an
 * input table, an output table, and finally the input, output and error samples. Each table has
 * one bold header row and one data row. Any DocumentException from iText is rethrown wrapped as
 * ApicError.PDF_WRITER_ERROR.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.vc;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPTable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 值转换pdf文档生成执行api
 */
public class VCExecuteApiDocGenerator extends AbstractVCDocGenerator {

    /**
     * Relative widths for the number, field and description columns. They sum to 100, so they read
     * as percentages of the full table width.
     */
    private static final float[] WIDTHS = {8f, 25f, 67f};

    public VCExecuteApiDocGenerator(Document pdf, DynamicObject vcApi, ApiInfo apiInfo) {
        super(pdf, vcApi, apiInfo);
    }

    /**
     * The order of the calls below is the order in which the sections appear in the PDF.
     */
    @Override
    public void generatePdf() {
        try {
            addBasic();
            addInput();
            addOutput();
            addSample();
        } catch (DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }
    }

    private void addSample() throws DocumentException {
        addInputSample();
        addOutputSample();
        addErrorSample();
    }

    /**
     * Only one input field exists, so the index stays at 1 and the table has a single row: 1,
     * value, source value.
     */
    private void addInput() throws DocumentException {
        addInputAndOutputTitle("输入：");
        PdfPTable table = createHeader(pdf);
        // create table cell
        int index = 1;
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        // row data
        addCell(table, font, D.s(index), Element.ALIGN_CENTER);
        addCell(table, font, "value", Element.ALIGN_CENTER);
        addCell(table, font, "源单值", Element.ALIGN_CENTER);
        pdf.add(table);
    }

    /**
     * Same layout as the input table, with one row for the data field that carries the conversion
     * result.
     */
    private void addOutput() throws DocumentException {
        addInputAndOutputTitle("输出：");
        PdfPTable table = createHeader(pdf);
        // create table cell
        int index = 1;
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        // row data
        addCell(table, font, D.s(index), Element.ALIGN_CENTER);
        addCell(table, font, "data", Element.ALIGN_CENTER);
        addCell(table, font, "转换结果", Element.ALIGN_CENTER);
        pdf.add(table);
    }

    /**
     * Builds the shared three-column, full-width table with a bold header row. setHeaderRows(1)
     * makes iText repeat that row when the table breaks across pages.
     */
    private PdfPTable createHeader(Document pdf) throws DocumentException {
        PdfPTable table = new PdfPTable(3);//列数为3
        table.setWidths(WIDTHS);//设置每列写度比
        table.setWidthPercentage(100);//设置整个表格的宽度百分比
        //设置表格样式
        Font font = DocFileUtil.getSpecificFont(12, Font.BOLD);
        addCell(table, font, "序号", Element.ALIGN_CENTER);
        addCell(table, font, "字段", Element.ALIGN_CENTER);
        addCell(table, font, "描述", Element.ALIGN_CENTER);
        table.setHeaderRows(1); //设置head行数
        return table;
    }
}
