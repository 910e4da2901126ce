/*
 * Caches "isc_metadata_schema" records and, on first use, turns their "prop_entryentity" rows into
 * Field objects keyed by name. Static lookups fetch a schema by id, by full name or number within
 * a data source group, or by filter. Instance methods answer per-field questions from the field
 * map. initDataTypes builds the field map and the single primary key together, and getPrimaryKey
 * relies on that build to set primaryKey.
 */
package kd.isc.iscb.platform.core.cache.data;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.cache.data.type.Field;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class MetaDataSchema implements ObjectSizeIgnored {
    private DynamicObject cfg;
    /**
     * Null until initDataTypes runs; after that it keeps the rows' order through LinkedHashMap.
     */
    private Map<String, Field> items;
    /**
     * Set only by initDataTypes, and left null when no field, or more than one field, is marked as
     * primary key.
     */
    private Field primaryKey;

    static {
        CacheableObjectManager.registerFactory(new CacheableObjectFactory<MetaDataSchema>() {
            @Override
            public String entityType() {
                return "isc_metadata_schema";
            }

            @Override
            public MetaDataSchema create(DynamicObject cfg) {
                return new MetaDataSchema(cfg);
            }

            @Override
            public Class<MetaDataSchema> target() {
                return MetaDataSchema.class;
            }
        });
    }

    private MetaDataSchema(DynamicObject cfg) {
        this.cfg = cfg;
    }

    public DynamicObject getConfig() {
        return cfg;
    }

    public static DynamicObject get(long id) {
        return CacheableObjectManager.get(MetaDataSchema.class, id).cfg;
    }

    public static MetaDataSchema getSchema(long id) {
        return CacheableObjectManager.get(MetaDataSchema.class, id);
    }

    /**
     * With no types given, the filter matches only full name and group; any types given add an
     * "in" clause on "type".
     */
    public static DynamicObject get(long dataSourceId, String fullname, String... types) {
        QFilter filter = new QFilter("full_name", "=", fullname).and(new QFilter("group", "=", dataSourceId));
        if (types.length > 0) {
            filter = filter.and(new QFilter("type", "in", Arrays.asList(types)));
        }
        return getByFilter(filter);
    }

    /**
     * Same as the full-name lookup, but matches on "number"; an empty types array adds no type
     * restriction.
     */
    public static DynamicObject getByNumber(long dataSourceId, String number, String... types) {
        QFilter filter = new QFilter("number", "=", number).and(new QFilter("group", "=", dataSourceId));
        if (types.length > 0) {
            filter = filter.and(new QFilter("type", "in", Arrays.asList(types)));
        }
        return getByFilter(filter);
    }

    public static DynamicObject getByFilter(QFilter filter) {
        MetaDataSchema schema = CacheableObjectManager.getByFilter(MetaDataSchema.class, filter);
        // Returns null when no schema matches.
        return schema == null ? null : schema.cfg;
    }

    /**
     * Same null handling as getByFilter, but uses CacheableObjectManager.findOne instead of
     * getByFilter.
     */
    public static DynamicObject getOneByFilter(QFilter filter) {
        MetaDataSchema schema = CacheableObjectManager.findOne(MetaDataSchema.class, filter);
        return schema == null ? null : schema.cfg;
    }

    public static MetaDataSchema getOneSchemaByFilter(QFilter filter) {
        MetaDataSchema schema = CacheableObjectManager.findOne(MetaDataSchema.class, filter);
        return schema;
    }

    public DataType getDataType(String field) {
        Map<String, Field> items = getFields();
        Field f = items.get(field);
        return f == null ? null : f.getDataType();
    }

    /**
     * An unknown field name gives false here, while getDataSchema gives an empty string and
     * getDataType and getField give null.
     */
    public boolean getIsEncrypt(String field) {
        Map<String, Field> items = getFields();
        Field f = items.get(field);
        return f == null ? false : f.isEncrypt();
    }

    public String getDataSchema(String field) {
        Map<String, Field> items = getFields();
        Field f = items.get(field);
        return f == null ? "" : f.getDataSchema();
    }

    public Field getField(String field) {
        return getFields().get(field);
    }

    /**
     * Returns the cached map, or builds it while items is still null.
     */
    private Map<String, Field> getFields() {
        Map<String, Field> items = this.items;
        return items == null ? initDataTypes() : items;
    }

    private Map<String, Field> initDataTypes() {
        DynamicObject cfg = this.cfg;
        DynamicObjectCollection c = cfg.getDynamicObjectCollection("prop_entryentity");
        Map<String, Field> items = new LinkedHashMap<String, Field>(c.size());
        Field pk = null, field;
        boolean hasMultiPK = false;
        for (DynamicObject item : c) {
            // Each Field is made from its row plus the whole record; a later row with the same
            // name replaces the earlier entry.
            field = new Field(item, cfg);
            items.put(field.getName(), field);

            // Example: if only row id is primary, pk becomes id. If rows id and code are both
            // primary, pk stays id, hasMultiPK turns true, and primaryKey ends up null.
            if (field.isPrimaryKey()) {
                if (pk == null) {
                    pk = field;
                } else {
                    hasMultiPK = true;
                }
            }
        }

        // getFields checks only items, so once it is set no second build runs.
        this.items = items;
        // 联合主键时不记录单一主键
        primaryKey = (hasMultiPK ? null : pk);
        return items;
    }

    /**
     * Returns DataTypes.UNKNOWN when there is no single primary key, which includes composite
     * keys.
     */
    public DataType getPrimaryKeyDataType() {
        Field pk = getPrimaryKey();
        if (pk != null) {
            return pk.getDataType();
        }
        return DataTypes.UNKNOWN;
    }

    public Field getPrimaryKey() {
        Field pk = primaryKey;
        return pk == null ? this.findPrimaryKey() : pk;
    }

    /**
     * Calls getFields only for its side effect. Once the map exists nothing is rebuilt, so a
     * schema with no primary key or a composite one returns null on every call.
     */
    private Field findPrimaryKey() {
        getFields();
        return primaryKey;
    }
}
