/*
 * Describes an entry collection inside a document, looking up its metadata schema from the data
 * source id and entry number and turning that schema into a map from property name to DataType.
 * getMetaSchema and getProperties are synchronized and store their results in fields, so only the
 * first call does the lookup and later calls reuse it. narrow, forSave and forJson all throw
 * UnsupportedOperationException, so values are never converted through this type.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;

/**
 * 单据体实体在 JSON 中的表示 entry list
 */
public class EntryCollectionType implements DataType {
    private long dataSourceId;
    private String entryNumber;
    /**
     * Stays null until getMetaSchema succeeds; if Util.findMetaSchema throws, it stays null and
     * the next call tries the lookup again.
     */
    private DynamicObject meta;
    /**
     * Insertion-ordered map from Util.getProperties, built on first use from the cached schema.
     */
    private Map<String, DataType> properties;

    public EntryCollectionType(long dataSourceId, String entryNumber) {
        this.dataSourceId = dataSourceId;
        this.entryNumber = entryNumber;
    }

    public synchronized Map<String, DataType> getProperties() {
        if (properties == null) {
            DynamicObject meta = getMetaSchema();
            properties = Util.getProperties(meta);
        }
        return properties;
    }

    public synchronized DynamicObject getMetaSchema() {
        if (meta == null) {
            meta = Util.findMetaSchema(dataSourceId, entryNumber);
        }
        return meta;
    }

    /**
     * Not synchronized itself, but reads the schema through the synchronized getMetaSchema.
     * Returns the prop_name of the first prop_entryentity row whose is_primary_key passes D.x, or
     * null when no row passes.
     */
    public String getPrimaryKey() {
        DynamicObject meta = getMetaSchema();
        DynamicObjectCollection prop_entryentity = (DynamicObjectCollection) meta.get("prop_entryentity");
        for (DynamicObject p : prop_entryentity) {
            if (D.x(p.get("is_primary_key"))) {
                return D.s(p.get("prop_name"));
            }
        }
        return null;
    }

    @Override
    public Object narrow(Object outerValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object forSave(Object innerValue) {
        throw new UnsupportedOperationException();
    }

    public Object forJson(Object innerValue) {
        throw new UnsupportedOperationException();
    }

}
