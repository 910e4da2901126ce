/*
 * Describes a user-defined event resource whose events and properties come entirely from the entry
 * rows configured on the object. Each event_entryentity row becomes one event of type "update",
 * and each prop_entryentity row becomes one property. Both lists follow row order, so an object
 * with no rows yields empty lists.
 */
package kd.isc.iscb.platform.core.connector.ischub.retriever.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.connector.ischub.ResourceType;
import kd.isc.iscb.platform.core.connector.ischub.retriever.IscMetaRetriever;

public class UserDefinedEventMeta extends IscMetaRetriever {

    public UserDefinedEventMeta(ResourceType type) {
        super(type);
    }

    @Override
    protected List<Map<String, Object>> getEvents(DynamicObject obj) {
        DynamicObjectCollection eventEntries = obj.getDynamicObjectCollection("event_entryentity");
        List<Map<String, Object>> list = new ArrayList<>(eventEntries.size());
        // Events are numbered from 1 by row position; the event name, label and remark are copied
        // straight from the row.
        for (int i = 0; i < eventEntries.size(); i++) {
            DynamicObject eventEntry = eventEntries.get(i);
            addEvent(list, i + 1
                    , eventEntry.getString("event_number")
                    , "update"
                    , eventEntry.getString("event_label")
                    , eventEntry.getString("event_remark")
            );
        }
        return list;
    }

    @Override
    protected List<Map<String, Object>> getProperties(DynamicObject obj) {
        DynamicObjectCollection propEntries = obj.getDynamicObjectCollection("prop_entryentity");
        List<Map<String, Object>> list = new ArrayList<>(propEntries.size());

        // Properties are numbered from 1 by row position, and data_type is passed through as
        // entered on the row.
        for (int i = 0; i < propEntries.size(); i++) {
            DynamicObject propEntry = propEntries.get(i);
            addProperty(list, i + 1
                    , propEntry.getString("prop_name")
                    , propEntry.getString("prop_label")
                    , propEntry.getString("data_type")
                    , ""
                    , propEntry.getString("prop_remark")
            );
        }
        return list;
    }


}
