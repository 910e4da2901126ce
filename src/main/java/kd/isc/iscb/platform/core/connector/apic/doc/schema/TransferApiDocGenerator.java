/*
 * Writes the PDF document for a transfer-type API by combining the push-style input side with the
 * pull-style output side. The same "mapping_entries" collection is read once in generatePdf and
 * passed to both tables: the input table uses the source column and the output table uses the
 * target column. setApiStruct switches builders by isInput, using srcMeta and dc for input and
 * tarMeta for output. A DocumentException is rethrown as ApicError.PDF_WRITER_ERROR.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.schema;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ApiToXmlPropStruct;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportSchemaApiToXml;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportTriggerApiToXml;

/**
 * @Description: 中转 api 文档导出
 */
public class TransferApiDocGenerator extends AbstractDocGenerator {

    public TransferApiDocGenerator(Document pdf, DynamicObject meta, ApiInfo apiInfo) {
        super(pdf, meta, apiInfo);
    }

    @Override
    public Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection puts, boolean isInput, List<DynamicObject> supplier) {
        // Presized to the row count and filled in place by the static helper the flag selects.
        Map<String, ApiToXmlPropStruct> apiStruct = new HashMap<>(puts.size());
        if (isInput) {
            //入参与推送一样
            ExportTriggerApiToXml.setPushInputApiStruct(puts,apiStruct,supplier, srcMeta, dc);
        }else {
            //输出与拉取一样
            ExportSchemaApiToXml.setTrOrPuOutputApiStruct(puts,apiStruct,supplier,tarMeta);
        }
        return apiStruct;
    }

    @Override
    public void generatePdf() {
        try {
            //基本信息
            addBasic();
            //接口入参结构
            DynamicObjectCollection mappings = dc.getDynamicObjectCollection("mapping_entries");
            addInput(mappings);
            //接口出参结构
            addOutput(mappings);
            //接口样例数据
            addSample();
        } catch (DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }
    }

    /**
     * 添加样例数据
     */
    private void addSample() throws DocumentException {
        //源对象入参样例数据
        addSourceObjectInputSample();
        //目标对象响应样例数据
        addTargetObjectOutputSample();
        //错误样例数据
        addErrorSample();
    }

    /**
     * 设置入参结构
     */
    private void addInput(DynamicObjectCollection mappings) throws DocumentException {
        // Input rows are keyed by the source column and flagged true.
        setTable(mappings, "mapping_src_column", true);
    }

    /**
     * 设置出参结构
     */
    private void addOutput(DynamicObjectCollection mappings) throws DocumentException {
        // Output reuses the same rows keyed by the target column, with the flag false.
        setTable(mappings, "mapping_tar_column", false);
    }

}
