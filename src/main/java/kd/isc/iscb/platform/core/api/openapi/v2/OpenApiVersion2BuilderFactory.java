/*
 * Picks the builder for an ISC API by the name of its entity type, returning a new instance on
 * each call. Any type not listed raises UnsupportedOperationException, with a message that shows
 * the type's alias and name.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class OpenApiVersion2BuilderFactory {

    /**
     * The string switch matches names exactly and by case. A null type name throws
     * NullPointerException before any case is tried.
     */
    public static OpenApiVersion2Builder getBuilder(DynamicObject iscApi) {
        IDataEntityType type = iscApi.getDataEntityType();
        String name = type.getName();
        switch (name) {

            case "isc_apic_script":
                return new OpenApiFromIscScriptApi();
            case "isc_apic_by_meta_schema":
                return new OpenApiFormIscMetaApi();
            case "isc_apic_by_dc_schema":
                return new OpenApiFormIscDCSchemaApi();
            case "isc_apic_by_dc_trigger":
                return new OpenApiFormIscDCTriggerApi();
            case "isc_apic_by_vc":
                return new OpenApiFormIscVCApi();
            case "isc_apic_by_sf":
                return new OpenApiFormIscFlowApi();
            case "isc_apic_for_external_api":
                return new OpenApiFormIscExternalApi();
            case "isc_apic_mservice":
                return new OpenApiFormIscMServiceApi();
            default:
                throw new UnsupportedOperationException("不支持【" + type.getAlias() + "(" + type.getName() + ")】发布为开放平台2.0版本API");
        }
    }
}
