/*
 * Builds the "eventtable" rows from the event entries, numbering them and copying each event's
 * number, label and remark.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EventBuilder implements EntryInfoBuilder {
    @Override
    public Map<String, Object> build(DynamicObject meta) {
        Map<String, String> content = new HashMap<>();
        // event_index is never read, because buildEntryInfo numbers rows itself.
        content.put(INDEX, "event_index");
        content.put(NUMBER, "event_number");
        content.put(NAME, "event_label");
        content.put(REMARK, "event_remark");
        return buildEntryInfo("eventtable", "event_entryentity", content, meta);
    }
}
