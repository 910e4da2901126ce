/*
 * Builds metadata that describes ISC resources as event resources. getMetaList queries the number
 * of every record of the entity named by the resource type and keys each one as type/number.
 * getMetaInfo returns a list whose first map describes one record: subclass hooks supply its
 * events and properties, its name is Hash.mur32 of the full name, and its title joins the entity
 * display name and the record name. The second map is a fixed BASE_STRUCT_INFO struct with id,
 * number and name, and any maps from appendMetaInfo follow.
 */
package kd.isc.iscb.platform.core.connector.ischub.retriever;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.ResourceType;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

public abstract class IscMetaRetriever implements MetaRetriever, Const
{
    protected ResourceType type;

    protected IscMetaRetriever(ResourceType type)
    {
        this.type = type;
    }

    /**
     * Supplies the events list of the resource map; addEvent builds entries in the expected shape.
     */
    protected abstract List<Map<String, Object>> getEvents(DynamicObject paramDynamicObject);

    /**
     * Supplies the properties list of the resource map; the add*Property helpers build its
     * entries.
     */
    protected abstract List<Map<String, Object>> getProperties(DynamicObject paramDynamicObject);

    /**
     * The default adds nothing; an override's maps are placed after the struct entry.
     */
    protected List<Map<String, Object>> appendMetaInfo(DynamicObject iscResObj)
    {
        return Collections.emptyList();
    }

    public Map<String, MetaType> getMetaList()
    {
        // A null filter selects every record, and only the number field is read.
        DynamicObjectCollection objs = QueryServiceHelper.query(this.type.name(), "number", null);
        Map<String, MetaType> metas = new HashMap(objs.size());
        for (DynamicObject obj : objs)
        {
            // For example, number 001 gives the key "<type name>/001", the same form as full_name
            // in getMetaInfo.
            metas.put(this.type.name() + "/" + obj.getString("number"), MetaType.EVT_RSC);
        }
        return metas;
    }

    public List<Map<String, Object>> getMetaInfo(DynamicObject obj)
    {
        List<Map<String, Object>> list = new ArrayList();

        Map<String, Object> entityMap = new HashMap(8);

        entityMap.put("type", MetaType.EVT_RSC.name());
        // Event resources have no backing table, so the key is present with a null value.
        entityMap.put("table_name", null);
        entityMap.put("events", getEvents(obj));

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.type.name());
        String fullname = this.type.name() + "/" + obj.getString("number");
        entityMap.put("full_name", fullname);
        entityMap.put("name", Hash.mur32(new Object[] { fullname }));
        entityMap.put("title", getTitle(entityType, obj));
        entityMap.put("properties", getProperties(obj));

        list.add(entityMap);
        // Supplies the BASE_STRUCT_INFO schema that addStructProperty names in property entries.
        list.add(getStructBaseInfo());
        list.addAll(appendMetaInfo(obj));
        return list;
    }

    protected String getTitle(MainEntityType entityType, DynamicObject obj)
    {
        if (obj != null)
        {
            // A null name becomes the text "null"; the result is cut to 150 characters.
            String title = entityType.getDisplayName() + "/" + obj.get("name");
            return StringUtil.trim(title, 150);
        }
        // With no record, the display name gets a fixed suffix meaning all.
        return entityType.getDisplayName() + "/全部";
    }

    /**
     * Marks the property as a STRUCT whose schema is the BASE_STRUCT_INFO entry that getMetaInfo
     * emits second.
     */
    protected void addStructProperty(List<Map<String, Object>> props, int index, String propName, String propTitle)
    {
        addProperty(props, index, propName, propTitle, "STRUCT", "BASE_STRUCT_INFO");
    }

    protected void addTimeProperty(List<Map<String, Object>> props, int index, String propName, String propTitle)
    {
        addProperty(props, index, propName, propTitle, "datetime", null);
    }

    protected void addProperty(List<Map<String, Object>> props, int index, String propName, String propTitle,
            String propType, String propSchema)
    {
        addProperty(props, index, propName, propTitle, propType, propSchema, null);
    }

    /**
     * An empty title falls back to the property name. Every property is marked non-key and
     * nullable, and the index keeps the caller's ordering.
     */
    protected void addProperty(List<Map<String, Object>> props, int index, String propName, String propTitle,
            String propType, String propSchema, String remark)
    {
        Map<String, Object> item = new HashMap(8);

        item.put("name", propName);
        if (StringUtil.isEmpty(propTitle)) {
            propTitle = propName;
        }
        item.put("label", propTitle);
        item.put("data_type", propType);
        item.put("data_schema", propSchema);

        item.put("is_primary_key", Boolean.FALSE);
        item.put("is_nullable", Boolean.TRUE);
        item.put("index", Integer.valueOf(index));

        item.put("remark", remark);

        props.add(item);
    }

    /**
     * Uses the same label fallback as properties: an empty label becomes the event name.
     */
    protected void addEvent(List<Map<String, Object>> events, int index, String eventName, String eventType, String eventLabel, String eventDesc)
    {
        Map<String, Object> item = new HashMap(4);
        item.put("name", eventName);
        if (StringUtil.isEmpty(eventLabel)) {
            eventLabel = eventName;
        }
        item.put("label", eventLabel);
        item.put("type", eventType);
        item.put("index", Integer.valueOf(index));
        item.put("remark", eventDesc);

        events.add(item);
    }

    private Map<String, Object> getStructBaseInfo()
    {
        // A LinkedHashMap keeps the struct's keys in insertion order.
        Map<String, Object> struct = new LinkedHashMap();

        struct.put("full_name", "BASE_STRUCT_INFO");
        struct.put("name", "BASE_STRUCT_INFO");
        struct.put("type", MetaType.ENTITY.name());
        struct.put("title", "基本结构信息");

        List<Map<String, Object>> props = new ArrayList(5);
        addProperty(props, 1, "id", "ID", "long", null);
        addProperty(props, 2, "number", "编码", "string", null);
        addProperty(props, 3, "name", "名称", "ml_string", null);

        struct.put("properties", props);
        return struct;
    }

    private String getTableName(MainEntityType entityType)
    {
        String tableName = entityType.getAlias();
        String dbRouteKey = D.s(entityType.getDBRouteKey());
        if (dbRouteKey != null) {
            tableName = tableName + "@" + dbRouteKey;
        }
        return tableName.toUpperCase();
    }
}
