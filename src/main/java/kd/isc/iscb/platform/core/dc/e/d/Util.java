/*
 * Static helpers that turn records of isc_metadata_schema into DataType maps. findMetaSchema finds
 * a schema by entity number and data source group, and syncs attachment entities when none is
 * stored. getProperties maps each prop_entryentity row's prop_name to a DataType chosen from its
 * data_type; ENTRIES rows become EntryCollectionType instances, which later call back into
 * findMetaSchema and getProperties on their own. getLongestEntryProperty walks those maps along a
 * dotted path.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

public class Util {
    public static DynamicObject findMetaSchema(long dataSourceId, String entityNumber) {
        QFilter filter = new QFilter("number", "=", entityNumber)
                .and(new QFilter("group", "=", Long.valueOf(dataSourceId)));
        // Only ids are loaded, ordered by createtime. When several schemas match, the first in
        // that order is loaded in full.
        DynamicObject[] schemas = BusinessDataServiceHelper.load("isc_metadata_schema", "id", new QFilter[]{filter}, "createtime");
        if (schemas.length >= 1) {
            return BusinessDataServiceHelper.loadSingle(schemas[0].getPkValue(), "isc_metadata_schema");
        }
        // Only these two attachment entities get the sync fallback; any other missing number
        // throws.
        if ("bos_attachment".equals(entityNumber) || "bd_attachment".equals(entityNumber)) {
            return syncAttachment(dataSourceId, entityNumber);
        }
        throw new IscBizException("编码是（" + entityNumber + "）的元数据未找到。");
    }

    private static DynamicObject syncAttachment(long dataSourceId, String entity) {
        DynamicObject ds = BusinessDataServiceHelper.loadSingle(Long.valueOf(dataSourceId), "isc_data_source");
        //只允许 ierp 或 self 类型的数据源
        DynamicObject link = BusinessDataServiceHelper.loadSingle("isc_database_link", "database_type",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(ds.getLong("dblink_id")))});
        String type = D.s(link.get("database_type"));
        if ("ierp".equals(type) || "self".equals(type)) {
            // The one-entry map only supplies a Map.Entry of the entity with MetaType.ENTITY, in
            // the form syncMetaBasic takes.
            Map<String, MetaType> metas = new HashMap<>(2);
            metas.put(entity, MetaType.ENTITY);
            Object id = MetaSchemaUtil.syncMetaBasic(ds, (Map.Entry) metas.entrySet().iterator().next());
            // The schema is synced before it is loaded, so the load reads the record as it is
            // after that call.
            MetaSchemaUtil.syncMetaSchema(id);
            return BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
        }
        throw new IscBizException("编码是（" + entity + "）的元数据未找到。");
    }

    public static Map<String, DataType> getProperties(DynamicObject schema) {
        // A LinkedHashMap keeps the order of the rows. With a duplicate prop_name, the later row's
        // type wins but keeps the first row's position.
        Map<String, DataType> properties = new LinkedHashMap<>();
        DynamicObjectCollection prop_entryentity = (DynamicObjectCollection) schema.get("prop_entryentity");
        for (DynamicObject p : prop_entryentity) {
            DataType dt = getDataType(schema, p);
            String name = p.getString("prop_name");
            properties.put(name, dt);
        }
        return properties;
    }

    //找到从头开始最长的单据体名称出来。例如 entry.a.b.c 中 entry、a 是单据体，则结果是 entry.a，没有单据体时结果为空串
    public static String getLongestEntryProperty(Map<String, DataType> properties, String propName) {
        // For example, "entry.a.b", where entry and a are entry collections and b is not, gives
        // "entry.a".
        if (properties == null || propName == null) {
            return null;
        }
        String[] path = propName.split("\\.");
        // A name with no dot gives null, even if that name is itself an entry collection.
        if (path.length > 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < path.length; i++) {
                String name = path[i];
                DataType type = properties.get(name);
                if (type instanceof EntryCollectionType) {
                    if (i > 0) {
                        sb.append('.');
                    }
                    sb.append(name);
                    // Moving into the nested schema may trigger that entry's first metadata
                    // lookup.
                    properties = ((EntryCollectionType) type).getProperties();
                    continue;
                }
                // The walk stops at the first segment that is not an entry collection, including
                // one missing from the map.
                return D.s(sb);
            }
            return D.s(sb);
        }
        return null;
    }

    private static DataType getDataType(DynamicObject schema, DynamicObject p) {
        String data_type = D.s((p.get("data_type")));
        // REF, ml_string, ml_string_k3c and ENTRIES must match exactly; only the map types below
        // ignore case.
        if ("REF".equals(data_type)) {
            return ObjectRefType.INS;
        }
        if ("ml_string".equals(data_type)) {
            return MultiLangStringType.INS;
        }
        if ("ml_string_k3c".equals(data_type)) {
            return MultiLangStringK3CType.INS;
        }
        if ("ENTRIES".equals(data_type)) {
            // Each ENTRIES row gets its own instance, built from the parent schema's group_id and
            // the row's data_schema, so its cached lookups belong to that row.
            return new EntryCollectionType(schema.getLong("group_id"), p.getString("data_schema"));
        }
        if (isMapType(data_type)) {
            return MapValueType.INS;
        }
        // Any data_type not matched above falls back to plain value handling.
        return SimpleValueType.INS;
    }

    private static boolean isMapType(String data_type) {
        return "struct".equalsIgnoreCase(data_type)
                || "map".equalsIgnoreCase(data_type)
                || "meta".equalsIgnoreCase(data_type);
    }

}
