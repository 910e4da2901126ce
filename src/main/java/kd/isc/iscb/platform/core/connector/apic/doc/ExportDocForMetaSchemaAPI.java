/*
 * Hands PDF document generation for a metadata schema API to MetaApiDocBuilder and returns the
 * string its build call produces.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.apic.doc.meta.MetaApiDocBuilder;

/**接口文档-元数据方案接口*/
public class ExportDocForMetaSchemaAPI {
    public static String generateDoc(DynamicObject api) {
        MetaApiDocBuilder builder = new MetaApiDocBuilder(api);
        return builder.build();
    }
}
