/*
 * Writes the PDF document for an execute-type API by appending basic information, an
 * input-parameter table, a fixed output table and sample blocks, in that order, onto the Document
 * passed to the constructor. Input rows come from the "param_entries" collection of the inherited
 * dc record, while the output table lists three constant fields. Any DocumentException raised
 * while writing is rethrown as an ApicError.PDF_WRITER_ERROR wrapper, so callers see a single
 * unchecked error type.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.schema;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ApiToXmlPropStruct;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportTriggerApiToXml;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;

/**
 * @Description: 执行 api 文档导出
 */
public class ExecuteApiDocGenerator extends AbstractDocGenerator {

    public ExecuteApiDocGenerator(Document pdf, DynamicObject schemaApi, ApiInfo apiInfo) {
        super(pdf, schemaApi, apiInfo);
    }

    @Override
    public Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection puts, boolean isInput, List<DynamicObject> supplier) {
        // isInput is not read here. The map is presized to the row count, filled in place by the
        // static helper and then returned.
        Map<String, ApiToXmlPropStruct> apiStruct = new HashMap<>(puts.size());
        //接口入参和接口出参结构与执行 api 保持一致
        ExportTriggerApiToXml.setExecuteInputApiStruct(puts,apiStruct,supplier);
        return apiStruct;
    }

    @Override
    public void generatePdf() {
        // Each step appends to the same Document, so this order is the order of sections in the
        // PDF. A failure midway leaves the sections already added in the Document.
        try {
            //基本信息
            addBasic();
            //添加接口入参
            addInput();
            //添加接口出参
            addOutput();
            //添加样例数据
            addSample();
        } catch (DocumentException e) {
            // generatePdf declares no checked exceptions, so the checked DocumentException has to
            // be converted into the ApicError wrapper here.
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }
    }

    /**
     * 添加样例数据
     */
    private void addSample() throws DocumentException {
        //添加接口入参样例数据
        addParamInputSample();
        //添加目标执行输出样例数据
        addTargetExecutionOutputSample();
        //添加错误样例数据
        addErrorSample();
    }

    /**
     * 设置入参
     */
    private void addInput() throws DocumentException {
        DynamicObjectCollection mappings = dc.getDynamicObjectCollection("param_entries");
        // The flag passed to setTable is computed from the column name through
        // ApiToXmlUtil.isInput rather than given as a literal.
        setTable(mappings, "params_name", ApiToXmlUtil.isInput("params_name"));
    }

    /**
     * 设置输出
     */
    private void addOutput() throws DocumentException {
        addInputAndOutputTitle("输出：");
        PdfPTable table = createHeader(pdf);
        // index is pre-incremented before each row, so the three rows are numbered 1, 2 and 3.
        // Each row adds its cells in number, field, description order to fill the three columns.
        int index = 0;
        Font font = DocFileUtil.getSpecificFont(12.0f,Font.NORMAL);
        addCell(table, font, String.valueOf(++index), Element.ALIGN_CENTER);
        addCell(table, font, "id", Element.ALIGN_CENTER);
        addCell(table, font, "主键", Element.ALIGN_CENTER);
        addCell(table, font, String.valueOf(++index), Element.ALIGN_CENTER);
        addCell(table, font, "type", Element.ALIGN_CENTER);
        addCell(table, font, "操作类型", Element.ALIGN_CENTER);
        addCell(table, font, String.valueOf(++index), Element.ALIGN_CENTER);
        addCell(table, font, "errorMessage", Element.ALIGN_CENTER);
        addCell(table, font, "错误信息", Element.ALIGN_CENTER);
        pdf.add(table);
    }

    /**
     * Builds a three-column table with a bold header row. setHeaderRows(1) makes that header
     * repeat when the table runs onto a new page.
     */
    private PdfPTable createHeader(Document pdf) throws DocumentException {
        PdfPTable table = new PdfPTable(3);
        table.setWidths(widths);
        table.setWidthPercentage(100);
        Font font = DocFileUtil.getSpecificFont(12.0f,Font.BOLD);
        addCell(table, font, "序号", Element.ALIGN_CENTER);
        addCell(table, font, "字段", Element.ALIGN_CENTER);
        addCell(table, font, "描述", Element.ALIGN_CENTER);
        table.setHeaderRows(1);
        return table;
    }

    /**
     * These are relative widths that sum to 100, so the number, field and description columns get
     * 8%, 25% and 67% of the full table width. The array needs one entry per column.
     */
    private static final float[] widths = new float[]{8, 25, 67};
}
