/*
 * Builds the "functiontable" rows from the function entries, with a running index per row.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class FunctionBuilder implements EntryInfoBuilder {
    @Override
    public Map<String, Object> build(DynamicObject meta) {
        Map<String, String> content = new HashMap<>();
        content.put(INDEX, "index");
        // The number column takes custom_function and the type column takes function_number, so
        // the template sees those fields under these keys.
        content.put(NUMBER, "custom_function");
        content.put(TYPE, "function_number");
        content.put(REMARK, "function_description");
        return buildEntryInfo("functiontable", "function_entryentity", content, meta);
    }
}
