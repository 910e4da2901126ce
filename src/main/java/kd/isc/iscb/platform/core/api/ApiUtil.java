/*
 * Reports whether an API record is marked as open API version 2.
 */
package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class ApiUtil {
    public static boolean isVersion2Api(DynamicObject api) {
        DataEntityPropertyCollection properties = api.getDataEntityType().getProperties();
        // The property lookup comes first, so entity types without an openapi_version field return
        // false instead of being read. The value must be exactly the string "2".
        return properties.get("openapi_version") != null && "2".equals(api.get("openapi_version"));
    }
}
