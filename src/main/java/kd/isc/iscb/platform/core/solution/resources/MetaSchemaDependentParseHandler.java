/*
 * Resolves an indirect reference from one property row of a metadata schema. When the row's
 * data_type is ENTRIES, STRUCT or ENUM and data_schema is set, it loads the parent schema from its
 * "entity,pk" key, reads its group_id, and returns the schema with that number in that group.
 * Otherwise it returns an empty map.
 */
package kd.isc.iscb.platform.core.solution.resources;

import java.util.Collections;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class MetaSchemaDependentParseHandler implements DependentParseHandler {

    @Override
    public Map<String,Object> getIndirectRef(String parent, Map<String, Object> current, ResourceMapping mapping) {
        String dataSchema = D.s(current.get("data_schema"));
        String dataType = D.s(current.get("data_type"));
        String[] split = parent.split(",");
        Map<String, Object> parentObject = mapping.load(split[0], split[1]);
        long dataSourceId = D.l(parentObject.get("group_id"));
        if (dataSchema != null && ("ENTRIES".equals(dataType) || "STRUCT".equals(dataType) || "ENUM".equals(dataType))) {
            return mapping.loadMetaSchemaByNumberAndGroup(dataSourceId, dataSchema);
        }
        return Collections.emptyMap();
    }
}
