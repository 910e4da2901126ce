/*
 * Writes the PDF document for a pull-type API: basic information, an input table built from the
 * "param_entries" rows, an output table built from the "mapping_entries" rows, then the input,
 * pulled-object and error samples. setApiStruct chooses the structure builder by the isInput flag
 * and uses the inherited tarMeta only on the output side. A DocumentException is rethrown as
 * ApicError.PDF_WRITER_ERROR.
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
 * @Description: 拉取 api 文档导出
 */

public class PullApiDocGenerator extends AbstractDocGenerator {

    public PullApiDocGenerator(Document pdf, DynamicObject schemaApi, ApiInfo apiInfo) {
        super(pdf, schemaApi, apiInfo);
    }

    @Override
    public Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection puts, boolean isInput, List<DynamicObject> supplier) {
        // Presized to the row count; whichever static helper the flag selects fills this map in
        // place.
        Map<String, ApiToXmlPropStruct> apiStruct = new HashMap<>(puts.size());
        if (isInput) {
            //入参结构与执行 api 一致
            ExportTriggerApiToXml.setExecuteInputApiStruct(puts, apiStruct, supplier);
        } else {
            //出参结构
            ExportSchemaApiToXml.setTrOrPuOutputApiStruct(puts, apiStruct, supplier,tarMeta);
        }
        return apiStruct;
    }

    @Override
    public void generatePdf() {
        try {
            //基本信息
            addBasic();
            //接口入参结构
            addInput();
            //接口出参结构
            addOutput();
            //接口样例数据
            addSample();
        } catch (DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }
    }

    /**
     * 设置入参结构
     */
    private void addInput() throws DocumentException {
        DynamicObjectCollection mappings = dc.getDynamicObjectCollection("param_entries");
        // Input rows are keyed by the params_name column and marked as input with a literal true.
        setTable(mappings, "params_name", true);
    }

    /**
     * 设置出参结构
     */
    private void addOutput() throws DocumentException {
        DynamicObjectCollection mappings = dc.getDynamicObjectCollection("mapping_entries");
        // The output table reads the target column of the mapping rows and passes false, unlike
        // the input table.
        setTable(mappings, "mapping_tar_column", false);
    }

    private void addSample() throws DocumentException {
        //添加接口入参样例数据
        addParamInputSample();
        //添加执行拉取输出样例
        addTargetObjectOutputSample();
        //添加错误样例数据
        addErrorSample();
    }
}
