/*
 * Describes an API served through the fixed IntegrateVcApiDispatcher path, using the
 * vcTemplete.xml template. Every table, structure and sample hook here is empty, so this class
 * adds no input or output rows or samples of its own.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.util.dt.D;

public class ExportVCApiToXml extends AbstractExportApiToXml {
    public ExportVCApiToXml(DynamicObject api) {
        super(api);
        // The second argument is empty, and the API number is read through D.s.
        this.apiInfo = new ApiInfo("/kapi/app/iscb/IntegrateVcApiDispatcher", "", D.s(api.get("number")), "isc_apic_by_vc");
    }

    @Override
    protected void setInputTable() {
    }

    @Override
    protected void setOutputTable() {
        return;
    }

    @Override
    protected void setInputApiStruct(DynamicObjectCollection inputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {

    }

    @Override
    protected void setOutputApiStruct(DynamicObjectCollection outputs, Map<String, ApiToXmlPropStruct> apiStruct, List<DynamicObject> supplier) {

    }

    @Override
    protected void setSample(Map<String, Object> requires, String sampleName, DynamicObject meta, boolean isInput) {

    }

    @Override
    protected String getFileName() {
        return "xml/vcTemplete.xml";
    }
}
