/*
 * Builds the property table of a metadata object. Alongside it, it adds one detail table for every
 * entry or enum schema its properties refer to, directly or through nested entry schemas. build
 * lists the top-level properties under "proptable", while findNextEntry collects the primary keys
 * of referenced schemas by schema number. buildItemsInfo then reloads each collected schema and
 * adds its rows under "enumtable" or "entrytable". The pkValues map is shared across the recursive
 * walk and is the only record of which schemas were already seen.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class PropertyBuilder implements EntryInfoBuilder {
    @Override
    public Map<String, Object> build(DynamicObject meta) {
        Map<String, Object> info = new HashMap<>();

        List<Object> propEntry = new ArrayList<>(6);
        // Keyed first by data type (ENTRIES or ENUM), then by schema number, holding the schema's
        // primary key. Both inner maps are created up front because findNextEntry reads them
        // without a null check.
        Map<String, Map<String, Long>> pkValues = new HashMap<>();
        pkValues.put(ENTRIES, new HashMap<>());
        pkValues.put(ENUM, new HashMap<>());

        int index = 0;
        for (DynamicObject object : meta.getDynamicObjectCollection(PROP_ENTRYENTITY)) {
            Map<String, Object> item = new HashMap<>(6);
            // Pre-increment numbers rows from 1.
            item.put(INDEX, ++index);
            item.put(NUMBER, D.s(object.get("prop_name")));
            item.put(TITLE, D.s(object.get("prop_label")));
            item.put(DATATYPE, D.s(object.get("data_type")));
            item.put(MODALTYPE, D.s(object.get("data_schema")));
            item.put(PK, D.s(object.get("is_primary_key")));
            propEntry.add(item);

            // Every top-level property is scanned for references, so the detail tables cover
            // schemas reached from any property.
            findNextEntry(pkValues, object, meta);
        }
        buildItemsInfo(pkValues, info);
        info.put("proptable", propEntry);

        return info;
    }

    /**
     * Only properties whose data type is ENTRIES or ENUM are followed. The schema is loaded before
     * the duplicate check, so each reference costs a lookup even when its number was already
     * recorded.
     */
    private void findNextEntry(Map<String, Map<String, Long>> pkValues, DynamicObject obj, DynamicObject meta) {
        String type = D.s(obj.get(DATA_TYPE));
        if (ENTRIES.equals(type) || ENUM.equals(type)) {
            DynamicObject dynamicObject = getDynamicObject(obj, meta);
            Long pkID = D.l(dynamicObject.getPkValue());
            String number = D.s(obj.get("data_schema"));
            // Recording the schema number before recursing keeps each schema once and stops
            // cycles. Example: if schema Line has an ENUM property Status and an ENTRIES property
            // pointing back to Line, Line and Status are each stored once and the second Line is
            // skipped.
            if (!pkValues.get(type).containsKey(number)) {
                pkValues.get(type).put(number, pkID);
                if (ENTRIES.equals(type)) {
                    // Only entry schemas have properties of their own to walk, so enum schemas end
                    // the recursion. The original meta is passed down, so nested lookups still
                    // search the top-level object's group.
                    DynamicObjectCollection prop_entry = dynamicObject.getDynamicObjectCollection(PROP_ENTRYENTITY);
                    for (DynamicObject object : prop_entry) {
                        findNextEntry(pkValues, object, meta);
                    }
                }
            }
        }
    }

    /**
     * Finds the isc_metadata_schema record in meta's group whose number equals the property's
     * data_schema.
     */
    private DynamicObject getDynamicObject(DynamicObject obj, DynamicObject meta) {
        try {
            DynamicObject group = (DynamicObject) meta.get("group");
            QFilter qFilter = new QFilter("group", "=", D.l(group.getPkValue())).and("number", "=", obj.get("data_schema"));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_metadata_schema", "", new QFilter[]{qFilter});
            // The first load finds the record by filter; the second loads it by primary key, and
            // that object's entries are what get read afterwards.
            dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "isc_metadata_schema");
            return dynamicObject;
        } catch (Exception e) {
            // Any exception in the lookup becomes a business exception naming the meta number, the
            // data type and the schema number, and asking for the object to be synced.
            throw new IscBizException("编码为" + D.s(meta.get("number")) + "的集成对象中未找到" + D.s(obj.get(DATA_TYPE)) + "(" + D.s(obj.get("data_schema")) + ")," + "请先同步该集成对象。\n ", e);
        }
    }

    /**
     * Enum tables are built before entry tables, each under its own key in info.
     */
    private void buildItemsInfo(Map<String, Map<String, Long>> itemPkValues, Map<String, Object> info) {
        buildItemsInfo(itemPkValues, "enumtable", ENUM, info);
        buildItemsInfo(itemPkValues, "entrytable", ENTRIES, info);
    }

    private void buildItemsInfo(Map<String, Map<String, Long>> itemPkValues, String itemType, String type, Map<String, Object> info) {
        List<Map<String, Object>> complexModel = (List<Map<String, Object>>) info.get(itemType);
        if (null == complexModel) {
            complexModel = new ArrayList<>(10);
        }
        // Order follows HashMap value iteration, which need not match the order in which schemas
        // were discovered. Each schema is loaded again by its recorded key.
        for (Long pkId : itemPkValues.get(type).values()) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(pkId, "isc_metadata_schema");

            Map<String, Object> item = new HashMap<>(2);
            // The title joins the type and the schema number; for example, an ENUM schema numbered
            // Color gives "ENUM(Color)".
            item.put(TITLE, type + "(" + D.s(object.get("number")) + ")");

            List<Map<String, Object>> complexModelTable = getComplexModelTable(object, type);
            item.put(TABLE, complexModelTable);
            complexModel.add(item);
        }
        info.put(itemType, complexModel);
    }

    private List<Map<String, Object>> getComplexModelTable(DynamicObject object, String type) {
        if (type.equals(ENUM)) {
            return buildEnumItemInfo(object);
        } else if (type.equals(ENTRIES)) {
            return buildEntriesItemInfo(object);
        }
        // Any other type gets null, but buildItemsInfo only passes ENUM or ENTRIES.
        return null;
    }

    private List<Map<String, Object>> buildEnumItemInfo(DynamicObject object) {
        int index = 0;
        List<Map<String, Object>> table = new ArrayList<>(8);
        for (DynamicObject it : object.getDynamicObjectCollection(CONSTS_ENTRYENTITY)) {
            Map<String, Object> item = new HashMap<>(4);
            item.put(INDEX, ++index);
            // Enum rows map value to name, label to desc and remark to other.
            item.put(NAME, it.getString("const_value"));
            item.put(DESC, it.getString("const_label"));
            item.put(OTHER, it.getString("const_remark"));
            table.add(item);
        }

        return table;
    }

    /**
     * Entry rows use the same columns and source fields as the top-level property table.
     */
    private List<Map<String, Object>> buildEntriesItemInfo(DynamicObject object) {
        int index = 0;
        List<Map<String, Object>> table = new ArrayList<>(8);
        for (DynamicObject it : object.getDynamicObjectCollection(PROP_ENTRYENTITY)) {
            Map<String, Object> item = new HashMap<>(6);
            item.put(INDEX, ++index);
            item.put(NUMBER, D.s(it.get("prop_name")));
            item.put(TITLE, D.s(it.get("prop_label")));
            item.put(DATATYPE, D.s(it.get("data_type")));
            item.put(MODALTYPE, D.s(it.get("data_schema")));
            item.put(PK, D.s(it.get("is_primary_key")));
            table.add(item);
        }
        return table;
    }

}
