/*
 * Builds the "paramtable" rows from the parameter entries: a running index, then number, type,
 * schema and remark for each parameter.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ParamsBuilder implements EntryInfoBuilder {
    @Override
    public Map<String, Object> build(DynamicObject meta) {
        Map<String, String> content = new HashMap<>();
        content.put(INDEX, "index");
        content.put(NUMBER, "param_number");
        content.put(TYPE, "param_type");
        // schema is a literal key with no constant in Const, and ResultBuilder uses the same key.
        content.put("schema", "param_schema");
        content.put(REMARK, "param_remark");
        return buildEntryInfo("paramtable", "param_entryentity", content, meta);
    }
}
