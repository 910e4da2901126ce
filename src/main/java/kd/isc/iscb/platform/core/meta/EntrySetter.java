/*
 * Merges lists of metadata records into the entry collections of a meta object, with one enum
 * constant per kind of list: properties, actions, events, constants, flex properties, parameters
 * and returns. Each constant gives four things: the key of its list in the incoming map, the entry
 * entity to fill, the entry field that matches a row to a record, and the index field. It also
 * defines how a record's values are copied onto a row. init drives the work: it fills an empty
 * collection outright, or else matches rows by key, updating, removing and appending them, and
 * then renumbers seq and the index field from 1 in collection order.
 */
package kd.isc.iscb.platform.core.meta;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

enum EntrySetter {
    /**
     * Copies a column-like record: name, label limited through StringUtil.trim with 50, type,
     * schema and primary-key flag. required is set to the negation of the is_nullable value as
     * read by D.x.
     */
    PROPERTIES {
        @Override
        void setEntryValue(DynamicObject item, Map<String, Object> data) {
            String propName = D.s(data.get(FIELD_NAME));
            item.set(FIELD_PROP_NAME, propName);
            item.set(FIELD_PROP_LABEL, StringUtil.trim(data.get(FIELD_LABEL), 50));
            item.set(FIELD_DATA_TYPE, data.get(FIELD_DATA_TYPE));
            item.set(FIELD_DATA_SCHEMA, data.get(FIELD_DATA_SCHEMA));
            item.set(FIELD_IS_PRIMARY_KEY, data.get(FIELD_IS_PRIMARY_KEY));
            // The remark is written only when D.s gives a non-null value, so on update an existing
            // prop_remark is kept when the record has none.
            if (D.s(data.get(FIELD_REMARK)) != null) {
                item.set(FIELD_PROP_REMARK, StringUtil.trim(D.s(data.get(FIELD_REMARK)), 50));
            }

            item.set(FIELD_REQUIRED, !D.x(data.get(IS_NULLABLE)));
        }

        @Override
        String getMapKey() {
            return ENTRIES_PROPERTIES;
        }

        @Override
        String getEntityKey() {
            return ENTRIES_PROP_ENTRYENTITY;
        }

        @Override
        String getEntryUniqueKey() {
            return FIELD_PROP_NAME;
        }

        @Override
        String getIndexField() {
            return FIELD_PROP_INDEX;
        }

        // Rows flagged prop_customize are left as they are during an update: neither overwritten
        // nor removed.
        @Override
        boolean ignoreEntry(DynamicObject entry) {
            return entry.getBoolean(FIELD_PROP_CUSTOMIZE);
        }
    },
    /**
     * Actions are keyed by op_number, which takes the record's name; the remark is copied without
     * trimming, unlike the label.
     */
    ACTIONS {
        @Override
        void setEntryValue(DynamicObject item, Map<String, Object> data) {
            item.set(OP_NUMBER, data.get(FIELD_NAME));
            item.set(OP_TYPE, data.get(FIELD_TYPE));
            item.set(OP_LABEL, StringUtil.trim(data.get(FIELD_LABEL), 50));
            item.set(OP_REMARK, data.get(FIELD_REMARK));
        }

        @Override
        String getMapKey() {
            return ENTRIES_ACTIONS;
        }

        @Override
        String getEntityKey() {
            return ENTRIES_OP_ENTRYENTITY;
        }

        @Override
        String getEntryUniqueKey() {
            return OP_NUMBER;
        }

        @Override
        String getIndexField() {
            return OP_INDEX;
        }
    },
    EVENTS {
        @Override
        void setEntryValue(DynamicObject item, Map<String, Object> data) {
            item.set(FIELD_EVENT_NUMBER, data.get(FIELD_NAME));
            item.set(EVENT_LABEL, StringUtil.trim(data.get(FIELD_LABEL), 50));
            item.set(EVENT_REMARK, data.get(FIELD_REMARK));
        }

        @Override
        String getMapKey() {
            return ENTRIES_EVENTS;
        }

        @Override
        String getEntityKey() {
            return ENTRIES_EVENT_ENTRYENTITY;
        }

        @Override
        String getEntryUniqueKey() {
            return FIELD_EVENT_NUMBER;
        }

        @Override
        String getIndexField() {
            return FIELD_EVENT_INDEX;
        }

        // As with properties, event rows flagged event_customize survive updates unchanged.
        @Override
        boolean ignoreEntry(DynamicObject entry) {
            return entry.getBoolean(EVENT_CUSTOMIZE);
        }
    },
    CONSTS {
        @Override
        void setEntryValue(DynamicObject item, Map<String, Object> data) {
            // The record's name becomes const_value, which is also the matching key for this list.
            item.set(CONST_VALUE, data.get(FIELD_NAME));
            item.set(CONST_LABEL, StringUtil.trim(data.get(FIELD_LABEL), 50));
            item.set(CONST_REMARK, data.get(FIELD_REMARK));
        }

        @Override
        String getMapKey() {
            return CONSTS_KEY;
        }

        @Override
        String getEntityKey() {
            return ENTRIES_CONSTS_ENTRYENTITY;
        }

        @Override
        String getEntryUniqueKey() {
            return CONST_VALUE;
        }

        @Override
        String getIndexField() {
            return CONST_INDEX;
        }
    },
    /**
     * Fills the same prop_entryentity rows and prop_name key as PROPERTIES, but reads its records
     * from the flex_properties list and their flex_* fields. It keeps the default ignoreEntry, so
     * in its updates no row is skipped.
     */
    FLEX {
        @Override
        void setEntryValue(DynamicObject item, Map<String, Object> data) {
            String propName = D.s(data.get(FIELD_NAME));
            item.set(FIELD_PROP_NAME, propName);
            item.set(FIELD_PROP_LABEL, data.get("flex_name"));
            // Only a flex_type equal to the String "3" gives "string"; any other value, including
            // null or a non-String 3, gives "REF".
            item.set(FIELD_DATA_TYPE, "3".equals(data.get("flex_type")) ? "string" : "REF");
            item.set(FIELD_DATA_SCHEMA, data.get("flex_entity"));
            item.set(FIELD_IS_PRIMARY_KEY, Boolean.FALSE);
            // flex_index is stored in prop_remark, not in the index field, which resetSeqAndIndex
            // renumbers anyway.
            item.set(FIELD_PROP_REMARK, data.get("flex_index"));
        }

        @Override
        String getMapKey() {
            return "flex_properties";
        }

        @Override
        String getEntityKey() {
            return ENTRIES_PROP_ENTRYENTITY;
        }

        @Override
        String getEntryUniqueKey() {
            return FIELD_PROP_NAME;
        }

        @Override
        String getIndexField() {
            return FIELD_PROP_INDEX;
        }
    },
    PARAMS {
        @Override
        void setEntryValue(DynamicObject item, Map<String, Object> data) {
            item.set(PARAM_NUMBER, data.get(FIELD_NAME));
            item.set(PARAM_TYPE, data.get(FIELD_DATA_TYPE));
            item.set(PARAM_SCHEMA, data.get(FIELD_DATA_SCHEMA));
            // Here and in RETURNS the record's label, trimmed with 50, goes into the remark field.
            item.set(PARAM_REMARK, StringUtil.trim(data.get(FIELD_LABEL), 50));
        }

        @Override
        String getMapKey() {
            return PARAMS_KEY;
        }

        @Override
        String getEntityKey() {
            return ENTRIES_PARAM_ENTRYENTITY;
        }

        @Override
        String getEntryUniqueKey() {
            return PARAM_NUMBER;
        }

        @Override
        String getIndexField() {
            return PARAM_INDEX;
        }
    },
    RETURNS {
        @Override
        void setEntryValue(DynamicObject item, Map<String, Object> data) {
            item.set(RESULT_NUMBER, data.get(FIELD_NAME));
            item.set(RESULT_TYPE, data.get(FIELD_DATA_TYPE));
            item.set(RESULT_SCHEMA, data.get(FIELD_DATA_SCHEMA));
            item.set(RESULT_REMARK, StringUtil.trim(data.get(FIELD_LABEL), 50));
        }

        @Override
        String getMapKey() {
            return RETURNS_KEY;
        }

        @Override
        String getEntityKey() {
            return ENTRIES_RESULT_ENTRYENTITY;
        }

        @Override
        String getEntryUniqueKey() {
            return RESULT_NUMBER;
        }

        @Override
        String getIndexField() {
            return RESULT_INDEX;
        }
    };
    public static final String EVENT_REMARK = "event_remark";
    public static final String EVENT_LABEL = "event_label";
    public static final String IS_NULLABLE = "is_nullable";
    public static final String CONST_REMARK = "const_remark";
    public static final String CONST_LABEL = "const_label";
    public static final String OP_REMARK = "op_remark";
    public static final String OP_LABEL = "op_label";
    public static final String OP_TYPE = "op_type";
    public static final String OP_INDEX = "op_index";
    public static final String OP_NUMBER = "op_number";
    public static final String PARAM_REMARK = "param_remark";
    public static final String PARAM_SCHEMA = "param_schema";
    public static final String PARAM_TYPE = "param_type";
    public static final String PARAM_INDEX = "param_index";
    public static final String PARAM_NUMBER = "param_number";
    public static final String PARAMS_KEY = "params";
    public static final String RESULT_REMARK = "result_remark";
    public static final String RESULT_SCHEMA = "result_schema";
    public static final String RESULT_TYPE = "result_type";
    public static final String RESULT_INDEX = "result_index";
    public static final String RESULT_NUMBER = "result_number";
    public static final String ENTRIES_RESULT_ENTRYENTITY = "result_entryentity";
    public static final String RETURNS_KEY = "returns";
    public static final String EVENT_CUSTOMIZE = "event_customize";
    public static final String CONSTS_KEY = "consts";
    public static final String CONST_INDEX = "const_index";
    public static final String CONST_VALUE = "const_value";
    private static final String ENTRIES_EVENTS = "events";
    private static final String ENTRIES_ACTIONS = "actions";
    private static final String FIELD_LABEL = "label";
    private static final String ENTRIES_CONSTS_ENTRYENTITY = "consts_entryentity";
    private static final String FIELD_EVENT_NUMBER = "event_number";
    private static final String FIELD_EVENT_INDEX = "event_index";
    private static final String ENTRIES_EVENT_ENTRYENTITY = "event_entryentity";
    private static final String ENTRIES_OP_ENTRYENTITY = "op_entryentity";
    private static final String ENTRIES_PARAM_ENTRYENTITY = "param_entryentity";
    private static final String FIELD_REQUIRED = "required";
    private static final String FIELD_PROP_REMARK = "prop_remark";
    private static final String FIELD_IS_PRIMARY_KEY = "is_primary_key";
    private static final String FIELD_DATA_SCHEMA = "data_schema";
    private static final String FIELD_DATA_TYPE = "data_type";
    private static final String FIELD_PROP_LABEL = "prop_label";
    private static final String FIELD_PROP_NAME = "prop_name";
    private static final String FIELD_PROP_INDEX = "prop_index";
    private static final String FIELD_SEQ = "seq";
    private static final String FIELD_PROP_CUSTOMIZE = "prop_customize";
    private static final String ENTRIES_PROP_ENTRYENTITY = "prop_entryentity";
    private static final String ENTRIES_PROPERTIES = "properties";
    private static final String FIELD_REMARK = "remark";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_TYPE = "type";

    /**
     * Writes one record's values onto an entry row; it is called both for new rows and for rows
     * matched by key, so on update a field it does not set keeps its previous value.
     */
    abstract void setEntryValue(DynamicObject item, Map<String, Object> data);

    /**
     * Key of the record list inside the meta_info map passed to init.
     */
    abstract String getMapKey();

    /**
     * Name of the entry collection on the meta object that receives the rows.
     */
    abstract String getEntityKey();

    /**
     * Entry field whose string value is matched against each record's name during updates.
     */
    abstract String getEntryUniqueKey();

    /**
     * Entry field renumbered, together with seq, by resetSeqAndIndex.
     */
    abstract String getIndexField();

    /**
     * Default for constants that do not override it: every row is subject to update or removal.
     */
    boolean ignoreEntry(DynamicObject entry) {
        return false;
    }

    /**
     * Syncs one list into the meta object. The list is cast without checking, so meta_info must
     * hold a list of maps under getMapKey(). init changes the collection returned for
     * getEntityKey() and saves nothing itself.
     */
    void init(DynamicObject meta, Map<String, Object> meta_info) {
        List<Map<String, Object>> list = (List) meta_info.get(getMapKey());
        // A missing list leaves the collection untouched, while an empty list against a non-empty
        // collection removes every row that ignoreEntry does not keep.
        if (list == null)
            return;
        String entityKey = getEntityKey();
        DynamicObjectCollection collection = meta.getDynamicObjectCollection(entityKey);
        // With no rows yet, every record is appended in list order, duplicates included; matching
        // by name is needed only when rows already exist.
        if (collection.isEmpty()) {
            addAllEntries(list, collection);
        } else {
            Map<String, Map<String, Object>> dataMap = convertToMap(list);
            updateEntries(collection, dataMap);
        }
        resetSeqAndIndex(collection);
    }

    /**
     * Indexes records by D.s of their name in list order; a duplicate name replaces the earlier
     * record but keeps its position, since LinkedHashMap keeps the first insertion order.
     */
    private Map<String, Map<String, Object>> convertToMap(List<Map<String, Object>> collection) {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>(collection.size());
        for (Map<String, Object> property : collection) {
            map.put(D.s(property.get(FIELD_NAME)), property);
        }
        return map;
    }

    private void addAllEntries(List<Map<String, Object>> list, DynamicObjectCollection collection) {
        for (Map<String, Object> data : list) {
            DynamicObject item =collection.addNew();
            setEntryValue(item, data);
        }
    }

    /**
     * Each row's key is removed from dataMap before the ignore check, so a customized row also
     * consumes its matching record and that record is never appended. Example: rows [a, b
     * customized, c] and records [c, d]: a has no record and is removed, b is kept unchanged, c is
     * updated, then d is appended, giving [b, c, d].
     */
    void updateEntries(DynamicObjectCollection collection, Map<String, Map<String, Object>> dataMap) {
        Iterator<DynamicObject> iterator = collection.iterator();
        while (iterator.hasNext()) {
            DynamicObject item = iterator.next();
            String key = getEntryUniqueKey();
            Map<String, Object> data = dataMap.remove(item.getString(key));
            if (ignoreEntry(item)) {
                continue;
            }
            if (data != null) {
                setEntryValue(item, data);
            } else {
                // Removing through the iterator lets a row be dropped in the middle of the loop
                // without breaking the iteration.
                iterator.remove();
            }
        }
        // Records left in the map had no matching row and are appended after the existing rows, in
        // the map's insertion order.
        for (Map<String, Object> data : dataMap.values()) {
            DynamicObject item = collection.addNew();
            setEntryValue(item, data);
        }
    }

    /**
     * Numbers rows from 1 in collection order, writing the same value to seq and the index field;
     * in the example above b, c and d get 1, 2 and 3.
     */
    void resetSeqAndIndex(DynamicObjectCollection collection) {
        int index = 0;
        String indexField = getIndexField();
        for (DynamicObject obj : collection) {
            index++;
            obj.set(FIELD_SEQ, Integer.valueOf(index));
            obj.set(indexField, Integer.valueOf(index));
        }
    }


}
