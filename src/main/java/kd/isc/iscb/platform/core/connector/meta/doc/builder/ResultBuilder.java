/*
 * Builds the "resulttable" rows from the result entries, using the same column keys as
 * ParamsBuilder but reading result_ fields.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ResultBuilder implements EntryInfoBuilder {
    @Override
    public Map<String, Object> build(DynamicObject meta) {
        Map<String, String> content = new HashMap<>();
        // The index column is filled by buildEntryInfo's counter, starting at 1.
        content.put(INDEX, "index");
        content.put(NUMBER, "result_number");
        content.put(TYPE, "result_type");
        content.put("schema", "result_schema");
        content.put(REMARK, "result_remark");
        return buildEntryInfo("resulttable", "result_entryentity", content, meta);
    }
}
