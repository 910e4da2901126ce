/*
 * Writes the PDF document for a push-type API. After the basic information, the input table is
 * built from the source column of the "mapping_entries" rows. The output is a fixed three-row
 * table of id, type and errorMessage. The samples then show the source-object input, the execution
 * output and the error form. setApiStruct builds the push input structure from the inherited
 * srcMeta and dc whatever isInput says. A DocumentException is rethrown as
 * ApicError.PDF_WRITER_ERROR.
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

/**
 * @Description: 推送 api 文档导出
 */
public class PushApiDocGenerator extends AbstractDocGenerator {

    public PushApiDocGenerator(Document pdf, DynamicObject meta, ApiInfo apiInfo) {
        super(pdf, meta, apiInfo);
    }

    @Override
    public Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection puts, boolean isInput, List<DynamicObject> supplier) {
        // isInput is not read, so every call yields the push input structure built from srcMeta
        // and the dc record itself.
        Map<String, ApiToXmlPropStruct> apiStruct = new HashMap<>(puts.size());
        //入参结构
        ExportTriggerApiToXml.setPushInputApiStruct(puts,apiStruct,supplier, srcMeta, dc);
        return apiStruct;
    }

    @Override
    public void generatePdf() {
        try {
            //基本信息
            addBasic();
            //入参结构
            DynamicObjectCollection mappings = dc.getDynamicObjectCollection("mapping_entries");
            addInput(mappings);
            //出参结构
            addOutput();
            //样例数据
            addSample();
        } catch (DocumentException e) {
            // generatePdf has no throws clause, so the checked DocumentException is wrapped into
            // the unchecked ApicError here.
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }
    }

    private void addSample() throws DocumentException {
        //源对象入参样例数据
        addSourceObjectInputSample();
        //目标执行输出样例数据
        addTargetExecutionOutputSample();
        //错误样例数据
        addErrorSample();
    }

    private void addInput(DynamicObjectCollection mappings) throws DocumentException {
        setTable(mappings, "mapping_src_column",true);
    }

    private void addOutput() throws DocumentException {
        addInputAndOutputTitle("输出：");
        PdfPTable table = createHeader(pdf);
        // Pre-increment numbers the rows 1, 2 and 3. A new row needs its three cells added in
        // number, field, description order, because the table fills three columns left to right.
        int index = 0;
        Font font = DocFileUtil.getSpecificFont(12.0f, Font.NORMAL);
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
     * Creates a three-column table whose bold header row is repeated across page breaks by
     * setHeaderRows(1).
     */
    private PdfPTable createHeader(Document pdf) throws DocumentException {
        PdfPTable table = new PdfPTable(3);
        table.setWidths(widths);
        table.setWidthPercentage(100);
        Font font = DocFileUtil.getSpecificFont(12.0f, Font.BOLD);
        addCell(table, font, "序号", Element.ALIGN_CENTER);
        addCell(table, font, "字段", Element.ALIGN_CENTER);
        addCell(table, font, "描述", Element.ALIGN_CENTER);
        table.setHeaderRows(1);
        return table;
    }

    /**
     * Relative widths summing to 100, one per column of createHeader, which gives 8%, 25% and 67%
     * of the full width.
     */
    private static final float[] widths = new float[]{8, 25, 67};
}
