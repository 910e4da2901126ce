/*
 * Converts flex-field property values between dynamic objects and maps. On write, a Long is
 * treated as an existing flex data id: it is checked against the flex table and then stored in the
 * reference id property. A map of flex field names to values is resolved instead, with selector
 * maps turned into basedata ids, and saved through FlexService.batchSaveFlexData as one new
 * FlexEntireData whose id is then stored. On read, the stored flex JSON is reloaded from the
 * owning bill, or from the parent bill for entry rows. It is returned either as its flex data id
 * or, when requires asks for fields, as a nested map with basedata fields loaded.
 * bos_flex_property records decide per field how values are resolved and stored.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntryType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.property.FlexProp;
import kd.bos.flex.FlexService;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class FlexPropSetter implements Setter {

    private FlexProp prop;

    public FlexPropSetter(FlexProp property) {
        this.prop = property;
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        // Only Long and Map values are handled. Any other value, including null or an Integer id,
        // leaves the object unchanged.
        if(value instanceof Long) {
            setFlexById(object, value);
        } else if(value instanceof Map) {
            // Selector maps are resolved to ids first. All non-null results then become one
            // FlexEntireData, and its id is written only after the batch save call returns.
            Map<String, Object> resultmap = buildResultMap((Map) value);
            List<FlexEntireData> flexEntireDatas = new ArrayList<FlexEntireData>(1);
            FlexEntireData fet = buildFlexEntireData(resultmap, flexEntireDatas);
            FlexService.batchSaveFlexData(prop.getFlexTypeId(), flexEntireDatas);
            // The new id goes into the reference id property named by the FlexProp; the property
            // argument is not used for the write.
            object.set(prop.getRefIdProp().getName(), fet.getId());
        }
    }

    /**
     * The new FlexEntireData is added to the caller's list before it is filled, so the list and
     * the return value hold the same instance.
     */
    private FlexEntireData buildFlexEntireData(Map<String, Object> resultmap, List<FlexEntireData> flexEntireDatas) {
        FlexEntireData fet = new FlexEntireData();
        flexEntireDatas.add(fet);
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<FlexEntireData.FlexData>();
        for (Map.Entry<String, Object> entry : resultmap.entrySet()) {
            // Null values are dropped, so a field given as null gets no FlexData at all.
            if (entry.getValue() != null) {
                // Each field needs a bos_flex_property record. An unknown field name aborts the
                // whole save with IscBizException, before anything is stored.
                DynamicObject flexPro = BusinessDataServiceHelper.loadSingleFromCache("bos_flex_property", "valuetype"
                        , new QFilter[]{new QFilter("flexfield", "=", entry.getKey())});
                if (flexPro == null) {
                    throw new IscBizException("目标系统不存在字段名是" + entry.getKey() + "的弹性域属性");
                }
                // Value type "3" keeps the raw value with STRING storage. Every other type passes
                // the value through D.l and stores it as LONG. Example: {"pmm_text":"aaaaaa"} with
                // value type "3" is kept as text.
                boolean valuetype = "3".equals(flexPro.getString("valuetype"));
                FlexEntireData.FlexData f = fet.new FlexData(entry.getKey(), valuetype ? entry.getValue() : D.l(entry.getValue()));
                // Each FlexData gets its own id from IDService, separate from the FlexEntireData
                // id.
                f.setId(IDService.get().genLongId());
                f.setDbType(valuetype ? FlexEntireData.FlexFieldDataType.STRING : FlexEntireData.FlexFieldDataType.LONG);
                flexDatas.add(f);
            }
        }
        fet.setFlexDatas(flexDatas);
        return fet;
    }

    private Map<String, Object> buildResultMap(Map<String, Object> flexs) {
        Map<String, Object> resultmap = new HashMap<String, Object>();
        // A map value is a basedata selector that must be resolved to an id; any other value is
        // copied as it is.
        for (Map.Entry<String, Object> entry : flexs.entrySet()) {
            String flexfield = entry.getKey();
            Object flexValue = entry.getValue();

            //基础资料形式的弹性域{'numberfield':'FCASH_ADJ_DIV_BALANCE'}
            if (flexValue instanceof Map) {
                queryBaseDataIDByMap(resultmap, flexfield, (Map) flexValue);
            }
            // 普通类型值{'pmm_text':'aaaaaa'}
            else {
                resultmap.put(flexfield, flexValue);
            }
        }
        return resultmap;
    }


    /**
     * 查询基础资料获取id
     *
     * @param resultmap 返回值的集合
     * @param flexfield flexValue字段名
     */
    private void queryBaseDataIDByMap(Map<String, Object> resultmap
                                       , String flexfield
                                       , Map<String, Object> basedataFilter) {
        if (basedataFilter.containsKey("id")) {//如果map里包含id就不根据其他参数去查询基础资料
            // Example: {"id":100} stores D.l(100) for the field without any database query.
            resultmap.put(flexfield, D.l(basedataFilter.get("id")));
        } else {
            // Each selector key becomes an equality filter on the target entity, so {"number":"X"}
            // filters on number = X. Several keys must all match.
            List<QFilter> filters = new ArrayList<QFilter>(basedataFilter.size());
            for (Map.Entry<String, Object> objectEntry : basedataFilter.entrySet()) {
                filters.add(new QFilter(objectEntry.getKey(), "=", objectEntry.getValue()));
            }

            String flexfield_alias = "flexfield";
            QFilter filter = new QFilter(flexfield_alias, "=", flexfield);
            DynamicObject flexproperty = BusinessDataServiceHelper.loadSingleFromCache("bos_flex_property"
                    , "valuesource,valuetype"
                    , new QFilter[]{filter});

            //根据字段flexfield的值是[numberfield]未在实体bos_flex_property中找到对应的记录
            if (flexproperty == null) {
                throw new IscBizException("根据字段flexfield的值是[" + flexfield + "]找不到实体bos_flex_property中存在对应的基础资料。");
            }

            // Value types other than "1" and "2" add nothing to resultmap, so such a field is left
            // out of the save.
            String valuetype = flexproperty.getString("valuetype");

            //如果是基础资料
            if ("1".equals(valuetype)) {
                // The primary key of the valuesource reference names the basedata entity to query.
                DynamicObject basedata = BusinessDataServiceHelper.loadSingleFromCache(D.s(flexproperty
                                .getDynamicObject("valuesource")
                                .getPkValue())
                        , "id"
                        , filters.toArray(new QFilter[]{}));
                if (basedata == null) {
                    // 不抛异常，跳过该字段
                    return;
                }
                resultmap.put(flexfield, basedata.getLong("id"));
            }
            //如果是自由核算项
            else if ("2".equals(valuetype)) {
                DynamicObject assitantdata = BusinessDataServiceHelper.loadSingleFromCache("bos_assistantdata_detail"
                        , "id"
                        , filters.toArray(new QFilter[]{}));
                if (assitantdata == null) {
                    // 不抛异常，跳过该字段
                    return;
                }
                resultmap.put(flexfield, assitantdata.getLong("id"));
            }
        }
    }

    /**
     * Confirms the id exists by reading fvalue for that fid from the flex data table, using the
     * table alias and route key of the flex data type. It then stores the id itself, not the
     * value.
     */
    private void setFlexById(DynamicObject object, Object value) {
        String table = prop.getFlexDataType().getAlias();
        String db = prop.getFlexDataType().getDBRouteKey();
        String sql = "SELECT fvalue FROM " + table + " where fid = ?";
        // The connection is released in the finally block whether or not the query succeeds.
        Connection cn = TX.getConnection(db, true);
        String fvalue;
        try {
            List<Object> params = Collections.singletonList((Object) D.l(value));
            List<Integer> types = Collections.singletonList(Types.BIGINT);
            Object v = DbUtil.executeScalar(cn, sql, params, types);
            fvalue = D.s(v);
        } finally {
            DbUtil.close(cn, false);
        }
        // A missing or empty fvalue means there is no such dimension. An IscBizException is thrown
        // and nothing is written.
        if (StringUtil.isEmpty(fvalue)) {
            throw new IscBizException("无法找到id为[" + value + "]的弹性域维度");
        }
        object.set(prop.getRefIdProp().getName(), value);
    }

    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        // The selector for this property, map or not, is copied as it is into dbRequires without
        // validation.
        Object value = requires.get(property);
        dbRequires.put(property, value);
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        // Entry rows are reloaded through their parent bill, and header objects by their own id.
        // Either way only "<property>.value" is selected.
        if(obj.getDataEntityType() instanceof EntryType) {
            getEntryFlex(map, requires, property, obj);
        } else {
            long id = obj.getLong("id");
            QFilter qFilter = new QFilter("id", "=", id);
            String entity = obj.getDataEntityType().getName();
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(entity, property + ".value", new QFilter[]{qFilter});
            if(bill == null) {
                throw new IscBizException("在实体" + entity + "中找不到id是：" + id + "的记录");
            }
            setFlexValues(map, requires, property, bill);
        }
    }

    private void setFlexValues(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject bill) {
        // There are three outcomes. A map selector yields a nested field map; otherwise a non-null
        // JSON string yields the matching flex data id; a null string yields a null entry.
        String flexStr = D.s(bill.get(property + ".value"));
        if(flexStr != null && requires.get(property) instanceof Map){
            Map<String,Object> flexPro = (Map)Json.toObject(flexStr);
            setFlexRequiresMap(map, requires, property, flexPro);
        } else if(flexStr != null) {
            long id = getIdByValue(flexStr);
            map.put(property, id);
        } else {
            map.put(property, null);
        }
    }

    private void getEntryFlex(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        // The parent of the entry type gives the bill entity, and the parent object's primary key
        // gives the bill id.
        String entity = obj.getDataEntityType().getParent().getName();
        Object id = ((DynamicObject) obj.getParent()).getPkValue();
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(entity, property + ".value", new QFilter[]{qFilter});
        if(bill == null) {
            throw new IscBizException("在实体" + entity + "中找不到id是：" + id + "的记录");
        }
        DynamicObjectCollection collection = bill.getDynamicObjectCollection(obj.getDataEntityType().getName());
        // Only the reloaded row whose key equals this row's key fills the map. If none matches,
        // the map gets no entry for the property.
        for(DynamicObject entry : collection) {
            if(entry.getPkValue().equals(obj.getPkValue())) {
                setFlexValues(map, requires, property, entry);
            }
        }
    }

    /**
     * Reverse of setFlexById: it looks up the fid whose fvalue equals the stored JSON text, in the
     * same table on the same route key.
     */
    private long getIdByValue(String flexStr) {
        String table = prop.getFlexDataType().getAlias();
        String db = prop.getFlexDataType().getDBRouteKey();
        String sql = "SELECT fid  FROM " + table + " where fvalue = ?";
        Connection cn = TX.getConnection(db, true);
        try {
            List<Object> params = Collections.singletonList((Object) flexStr);
            List<Integer> types = Collections.singletonList(Types.VARCHAR);
            Object v = DbUtil.executeScalar(cn, sql, params, types);
            return D.l(v);
        } finally {
            DbUtil.close(cn, false);
        }
    }

    private void setFlexRequiresMap(Map<String, Object> map, Map<String, Object> requires, String property, Map<String, Object> flexPro) {
        // The requested field map decides the output shape. The result submap is put into map
        // before it is filled, so a failure part way through leaves a partly filled entry.
        Map<String,Object> m = (Map)requires.get(property);
        Map<String,Object> submap = new HashMap<String, Object>();
        map.put(property, submap);
        for(Map.Entry<String,Object> entry : m.entrySet()) {
            // 基础资料类型
            if(entry.getValue() instanceof Map) {
                // Only a stored id above 0 triggers the lookup. Example: selector
                // {"numberfield":{"number":1,"name":1}} with stored id 42 yields
                // {"numberfield":{"number":…,"name":…}}.
                long basedata_id = D.l(flexPro.get(entry.getKey()));
                if(basedata_id > 0) {
                    Map<String,Object> subsubmap = new HashMap<String, Object>();
                    submap.put(entry.getKey(), subsubmap);
                    QFilter filter = new QFilter("flexfield", "=", entry.getKey());
                    DynamicObject flexproperty = BusinessDataServiceHelper.loadSingleFromCache("bos_flex_property"
                            , "valuesource,valuetype"
                            , new QFilter[]{filter});
                    if(flexproperty == null){
                        throw new IscBizException("根据字段flexfield的值是["+ entry.getKey() +"]找不到实体bos_flex_property中存在对应的基础资料。");
                    }
                    getBaseDataFields(entry, subsubmap, flexproperty, basedata_id);
                } else {//如果基础资料的id不大于0，则其对应的资料选项为空
                    submap.put(entry.getKey(), null);
                }
            } else {//普通类型
                submap.put(entry.getKey(), flexPro.get(entry.getKey()));
            }
        }
    }

    private void getBaseDataFields(Map.Entry<String, Object> entry, Map<String, Object> subsubmap, DynamicObject flexproperty, long basedata_id) {
        // Value types other than "1" and "2" leave subsubmap empty.
        String valuetype = flexproperty.getString("valuetype");
        QFilter q = new QFilter("id", "=", basedata_id);
        Map<String, Object> queryFields = (Map)entry.getValue();
        // The selector keys, joined by commas, form the select list, so {"number":1,"name":1}
        // becomes "number,name". Only those fields are copied back.
        String selector = StringUtil.join(queryFields.keySet(), ",");

        //如果是基础资料
        if("1".equals(valuetype)) {
            String entityName = D.s(flexproperty.getDynamicObject("valuesource").getPkValue());
            DynamicObject basedata = BusinessDataServiceHelper.loadSingleFromCache(entityName, selector, new QFilter[]{q});
            if(basedata == null) {
                throw new IscBizException("实体：" + entityName + "找不到id是：" + basedata_id + "的记录。");
            }
            for(Map.Entry<String, Object> objectEntry : queryFields.entrySet()) {
                subsubmap.put(D.s(objectEntry.getKey()), basedata.get(D.s(objectEntry.getKey())));
            }
        }

        //如果是自由核算项
        else if("2".equals(valuetype)) {
            DynamicObject basedata = BusinessDataServiceHelper.loadSingleFromCache("bos_assistantdata_detail", selector, new QFilter[]{q});
            if(basedata == null) {
                throw new IscBizException("实体bos_assistantdata_detail找不到id是：" + basedata_id + "的记录。");
            }
            for(Map.Entry<String, Object> objectEntry : queryFields.entrySet()) {
                subsubmap.put(D.s(objectEntry.getKey()), basedata.get(D.s(objectEntry.getKey())));
            }
        }
    }

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        // Every flex property shares one schema key, the hash of "FLEX_PROPERTY", whatever entity
        // owns it.
        map.put("data_type", "STRUCT");
        map.put("is_nullable", !prop.isMustInput());
        map.put("label", prop.getDisplayName().toString());
        map.put("data_schema", Hash.mur32("FLEX_PROPERTY"));
    }
}
