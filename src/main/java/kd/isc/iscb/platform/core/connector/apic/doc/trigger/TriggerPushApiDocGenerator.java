/*
 * Documents a trigger's push API, where the caller sends source object data. generatePdf writes
 * the basic section, an input table built from the data copy's mapping_entries keyed by
 * mapping_src_column, a fixed one-row task ID output table, and then the source object input,
 * output and error samples. Property structs come from the push variant in ExportTriggerApiToXml,
 * which also receives the source metadata and the data copy. A DocumentException is rethrown
 * wrapped as ApicError.PDF_WRITER_ERROR.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.trigger;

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

public class TriggerPushApiDocGenerator extends AbstractTriggerDocGenerator {

    public TriggerPushApiDocGenerator( Document pdf, DynamicObject triggerApi, ApiInfo fileInfo) {
        super(pdf, triggerApi, fileInfo);
    }

    /**
     * The map is presized to the number of mapping entries and is filled in place, together with
     * the supplier list.
     */
    @Override
    public Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection puts, boolean isInput, List<DynamicObject> supplier) {
        Map<String, ApiToXmlPropStruct> apiStruct = new HashMap<>(puts.size());
        ExportTriggerApiToXml.setPushInputApiStruct(puts, apiStruct, supplier, srcMeta, dc);
        return apiStruct;
    }

    /**
     * Relative widths of the three output-table columns, summing to 100.
     */
    private static final float[] widths = {8, 25, 67};

    @Override
    public void generatePdf() {
        try {
            addBasic();
            addInput(dc.getDynamicObjectCollection("mapping_entries"));
            addOutput();
            addSample();
        } catch (DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }
    }

    private void addSample() throws DocumentException {
        addSourceObjectInputSample();
        addTargetExecutionOutputSample();
        addErrorSample();
    }

    /**
     * Whether these rows count as input, which picks the metadata and the title, is decided by
     * ApiToXmlUtil.isInput for the mapping_src_column field name rather than fixed to true.
     */
    private void addInput(DynamicObjectCollection mappings) throws DocumentException{
        setTable(mappings, "mapping_src_column", ApiToXmlUtil.isInput("mapping_src_column"));
    }

    /**
     * The same fixed single row as the execute generator: sequence 1, field data, described as the
     * task ID.
     */
    private void addOutput() throws DocumentException {
        addInputAndOutputTitle("输出：");
        PdfPTable table = createHeader(this.pdf);
        int index = 0;
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        addCell(table, font, String.valueOf(++index), Element.ALIGN_CENTER);
        addCell(table, font, "data", Element.ALIGN_CENTER);
        addCell(table, font, "任务ID", Element.ALIGN_CENTER);
        this.pdf.add(table);
    }

    private PdfPTable createHeader(Document pdf) throws DocumentException {
        PdfPTable table = new PdfPTable(3);
        table.setWidths(widths);
        table.setWidthPercentage(100);
        Font font = DocFileUtil.getSpecificFont(12, Font.BOLD);
        addCell(table, font, "序号", Element.ALIGN_CENTER);
        addCell(table, font, "字段", Element.ALIGN_CENTER);
        addCell(table, font, "描述", Element.ALIGN_CENTER);
        table.setHeaderRows(1);
        return table;
    }
}
