/*
 * Builds the "conststable" rows from an enum object's constant entries, numbering them and copying
 * value, label and remark.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EnumBuilder implements EntryInfoBuilder {
    @Override
    public Map<String, Object> build(DynamicObject meta) {
        Map<String, String> content = new HashMap<>();
        content.put(INDEX, "index");
        content.put(VALUE, "const_value");
        // The label column uses a literal key because Const has no constant for it.
        content.put("label", "const_label");
        content.put(REMARK, "const_remark");
        return buildEntryInfo("conststable", CONSTS_ENTRYENTITY, content, meta);
    }
}
