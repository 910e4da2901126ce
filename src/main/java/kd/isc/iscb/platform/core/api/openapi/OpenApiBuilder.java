/*
 * Contract for turning an integration API record into a saved open API service. The default
 * numbering method prepends a prefix derived from the record's entity name to its number field.
 */
package kd.isc.iscb.platform.core.api.openapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.ApiClassify;

public interface OpenApiBuilder extends OpenApiConstFields {
    DynamicObject buildApiServiceAndSave(DynamicObject iscApi);

    default String getOpenApiNumber(DynamicObject api){
        return ApiClassify.getPrefix(api.getDataEntityType().getName()) + api.get(NUMBER);
    }
}
