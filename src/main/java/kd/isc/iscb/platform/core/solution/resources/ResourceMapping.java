/*
 * Holds a solution's resource entry rows in memory, indexed two ways: by type (the entity name)
 * for lookups by entity and pk, and as flat lists for lookups by entry id. Each row carries its
 * resource's JSON content, which the load methods parse again on every call. Main entries are
 * searched before referenced ones in every lookup, so when a resource appears in both, the main
 * entry wins for single-result lookups.
 */
package kd.isc.iscb.platform.core.solution.resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

public class ResourceMapping {

    //key是主资源类型
    private final Map<String, List<DynamicObject>> mainResMapping = new ConcurrentHashMap<>();

    //key是引用资源类型
    private final Map<String, List<DynamicObject>> refResMapping = new ConcurrentHashMap<>();

    //主资源行
    private final List<DynamicObject> mainResources = new ArrayList<>();

    //引用资源行
    private final List<DynamicObject> refResources = new ArrayList<>();

    /**
     * Null rows are ignored. Each row goes into its type bucket and into the flat list, in arrival
     * order.
     */
    public void addMainResMapping(String entity, DynamicObject mainResRow) {
        if(mainResRow == null) {
            return;
        }
        List<DynamicObject> list = mainResMapping.computeIfAbsent(entity, new Function<String, List<DynamicObject>>() {
            @Override
            public List<DynamicObject> apply(String k) {
                return new ArrayList<>();
            }
        });
        list.add(mainResRow);
        mainResources.add(mainResRow);
    }

    public void addRefResMapping(String entity, DynamicObject refResRow){
        if(refResRow == null){
            return;
        }
        List<DynamicObject> list = refResMapping.computeIfAbsent(entity, new Function<String, List<DynamicObject>>() {
            @Override
            public List<DynamicObject> apply(String k) {
                return new ArrayList<>();
            }
        });
        list.add(refResRow);
        refResources.add(refResRow);
    }

    /**
     * Matches by equals between the row pk and the boxed long entry id, then parses that row's
     * content. Returns an empty map when no row matches.
     */
    public Map<String, Object> load(long entryid) {
        for(DynamicObject o : this.mainResources) {
            if(o.getPkValue().equals(entryid)){
                String json = D.s(o.get("main_res_content_tag"));
                return (Map<String, Object>) Json.toObject(json);
            }
        }
        for(DynamicObject o : this.refResources) {
            if(o.getPkValue().equals(entryid)){
                String json = D.s(o.get("ref_res_content_tag"));
                return (Map<String, Object>) Json.toObject(json);
            }
        }
        return Collections.emptyMap();
    }

    /**
     * pk is compared in its string form against the stored res_pk, so 42 and "42" both match.
     */
    public boolean exists(String entity, Object pk) {
        List<DynamicObject> mainList = mainResMapping.get(entity);
        if(mainList != null) {
            for (DynamicObject o : mainList) {
                if (o.getString("main_res_pk").equals(D.s(pk))) {
                    return true;
                }
            }
        }
        List<DynamicObject> refList = refResMapping.get(entity);
        if(refList != null){
            for (DynamicObject o : refList) {
                if (o.getString("ref_res_pk").equals(D.s(pk))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parses every matching row but returns only the first, main before ref. Returns an empty map
     * when none match.
     */
    public Map<String, Object> load(String entity, Object pk) {
        List<Map<String,Object>> objects = new ArrayList<>();
        List<DynamicObject> mainList = mainResMapping.get(entity);
        if(mainList != null) {
            for (DynamicObject o : mainList) {
                if (o.getString("main_res_pk").equals(D.s(pk))) {
                    String json = D.s(o.get("main_res_content_tag"));
                    objects.add((Map<String, Object>) Json.toObject(json));
                }
            }
        }
        List<DynamicObject> refList = refResMapping.get(entity);
        if(refList != null){
            for (DynamicObject o : refList) {
                if (o.getString("ref_res_pk").equals(D.s(pk))) {
                    String json = D.s(o.get("ref_res_content_tag"));
                    objects.add((Map<String, Object>) Json.toObject(json));
                }
            }
        }
        if(objects.isEmpty()){
            return Collections.emptyMap();
        }
        return objects.get(0);
    }

    /**
     * 返回数据模型
     * @param dataSourceId 数据源ID
     * @param number 数据模型number
     * @return 数据模型Object
     */
    public Map<String, Object> loadMetaSchemaByNumberAndGroup(long dataSourceId,String number) {
        // Only isc_metadata_schema rows are considered. A row qualifies when its number equals
        // number and its content's group_id, compared as a string, equals dataSourceId. For
        // example, number "orders" with group 7 matches content whose group_id is 7.
        List<Map<String,Object>> objects = new ArrayList<>();
        List<DynamicObject> mainList = mainResMapping.get("isc_metadata_schema");
        //从主资源列表中按数据获取一个结构体对象
        if(mainList != null){
            for(DynamicObject o : mainList) {
                Map<String, Object> data = findContentObj(dataSourceId, number, o,1);
                if(!data.isEmpty()){
                    objects.add(data);
                }
            }
        }
        List<DynamicObject> refList = refResMapping.get("isc_metadata_schema");
        if(refList != null){
            for(DynamicObject o : refList) {
                Map<String, Object> data = findContentObj(dataSourceId, number, o,2);
                if(!data.isEmpty()){
                    objects.add(data);
                }
            }
        }
        if(objects.isEmpty()){
            return Collections.emptyMap();
        }
        return objects.get(0);
    }

    /**
     * 查找内容对象
     * @param dataSourceId 数据源ID
     * @param number number
     * @param o dynamicObject
     * @param mode 1:main_res 2:ref_res
     * @return 内容对象
     */
    private Map<String,Object> findContentObj(long dataSourceId,String number,DynamicObject o,int mode){
        // Mode 1 reads main_res_ fields; any other value reads ref_res_ fields.
        String entryNumber = mode == 1 ? "main_res_number" : "ref_res_number";
        String contentKey = mode == 1 ? "main_res_content_tag" : "ref_res_content_tag";
        if(o.getString(entryNumber).equals(number)){
            String json = D.s(o.get(contentKey));
            Map<String,Object> data = (Map<String, Object>) Json.toObject(json);
            if(D.s(data.get("group_id")).equals(D.s(dataSourceId))){
                return data;
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Result order follows keys. For one key, main rows come before ref rows, and a key with no
     * row contributes nothing.
     */
    public List<DynamicObject> findEntryByKey(List<Pair<String, String>> keys){
        List<DynamicObject> result = new ArrayList<>();
        for(Pair<String, String> pair : keys) {
            String entity = pair.getA();
            String pk = pair.getB();
            for(DynamicObject o : mainResMapping.getOrDefault(entity, Collections.emptyList())) {
                if(o.getString("main_res_pk").equals(pk)){
                    result.add(o);
                }
            }
            for(DynamicObject o : refResMapping.getOrDefault(entity, Collections.emptyList())) {
                if(o.getString("ref_res_pk").equals(pk)){
                    result.add(o);
                }
            }
        }
        return result;
    }

    /**
     * Compares numerically through D.l. Returns null when no row matches.
     */
    public DynamicObject get(long entryid) {
        for(DynamicObject o : this.mainResources) {
            if (D.l(o.getPkValue()) == entryid) {
                return o;
            }
        }
        for(DynamicObject o : this.refResources) {
            if (D.l(o.getPkValue()) == entryid) {
                return o;
            }
        }
        return null;
    }
}
