/*
 * Builds the "optable" rows from the operation entries, with a running index and each operation's
 * type, number, label and remark.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationBuilder implements EntryInfoBuilder {

    @Override
    public Map<String, Object> build(DynamicObject meta) {
        Map<String, String> content = new HashMap<>();
        // op_index only marks the index column; the value comes from buildEntryInfo's counter.
        content.put(INDEX, "op_index");
        content.put(TYPE, "op_type");
        content.put(NUMBER, "op_number");
        content.put(NAME, "op_label");
        content.put(REMARK, "op_remark");
        return buildEntryInfo("optable", "op_entryentity", content, meta);
    }
}
