/*
 * Documents a trigger's execute API. generatePdf writes the basic section, an input table built
 * from the data copy's param_entries, a fixed one-row output table describing the returned task
 * ID, and then the input, output and error samples. Property structs come from the execute variant
 * in ExportTriggerApiToXml. A DocumentException raised by iText during any step is rethrown
 * wrapped as ApicError.PDF_WRITER_ERROR.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.trigger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPTable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ApiToXmlPropStruct;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportTriggerApiToXml;

public class TriggerExecuteApiDocGenerator extends AbstractTriggerDocGenerator {
    private static final String PARAMS_ENTRYENTITY = "params_entryentity";

    public TriggerExecuteApiDocGenerator(Document pdf, DynamicObject triggerApi, ApiInfo fileInfo) {
        super(pdf, triggerApi, fileInfo);
    }

    /**
     * The map is presized to the entry count, and ExportTriggerApiToXml fills it and the supplier
     * list in place.
     */
    @Override
    public Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection puts, boolean isInput, List<DynamicObject> supplier) {
        Map<String, ApiToXmlPropStruct> apiStruct = new HashMap<>(puts.size());
        ExportTriggerApiToXml.setExecuteInputApiStruct(puts, apiStruct, supplier);
        return apiStruct;
    }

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
        addParamInputSample();
        addTargetExecutionOutputSample();
        addErrorSample();
    }

    /**
     * Unlike the base version, which reads the data copy's param_entries, this reads parameter
     * names from the trigger's params_entryentity. The input sample can therefore list different
     * keys than the input table above it.
     */
    @Override
    protected void addParamInputSample() throws DocumentException{
        DynamicObjectCollection params = trigger.getDynamicObjectCollection(PARAMS_ENTRYENTITY);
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

    private void addInput() throws DocumentException{
        DynamicObjectCollection params = schema.getDynamicObjectCollection("param_entries");
        setTable(params, "params_name", true);
    }

    /**
     * The output is always a single fixed row: sequence 1, field data, described as the task ID.
     * It does not come from metadata.
     */
    private void addOutput() throws DocumentException{
        addInputAndOutputTitle("输出：");
        PdfPTable table = createHeader(this.pdf);
        int index = 0;
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        addCell(table, font, String.valueOf(++index), Element.ALIGN_CENTER);
        addCell(table, font, "data", Element.ALIGN_CENTER);
        addCell(table, font, "任务ID", Element.ALIGN_CENTER);
        this.pdf.add(table);
    }

    /**
     * Relative widths of the three output-table columns (sequence, field, description), summing to
     * 100.
     */
    private static final float[] WIDTHS = {8, 25, 67};

    private PdfPTable createHeader(Document pdf) throws DocumentException{
        PdfPTable table = new PdfPTable(3);
        table.setWidths(WIDTHS);
        table.setWidthPercentage(100);
        Font font = DocFileUtil.getSpecificFont(12, Font.BOLD);
        addCell(table, font, "序号", Element.ALIGN_CENTER);
        addCell(table, font, "字段", Element.ALIGN_CENTER);
        addCell(table, font, "描述", Element.ALIGN_CENTER);
        table.setHeaderRows(1);
        return table;
    }
}
