/*
 * Builds a dependency graph for one resource record, given as a map, by walking its
 * multi-base-data, base-data and entry fields against the entity metadata, then returns the result
 * of the graph's topological sort. Each record becomes a vertex keyed "entity,pk". A reference
 * adds an edge from the referenced record's key to the referencing record's key, and the
 * referenced record is walked first. References are resolved only through ResourceMapping, so only
 * resources held for the solution are loaded. isc_data_copy entries and fields listed as indirect
 * references get extra handling.
 */
package kd.isc.iscb.platform.core.solution.resources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.isc.iscb.platform.core.dts.EntityAndFieldsFilter;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Triple;

/**
 * 依赖关系关联图
 */
public class DependentParser {
    private final ResourceMapping resourceMapping;
    private final MainEntityType entityType;
    private final Map<String, Object> data;

    /**
     * Shared by every walk step. The vertex key is "entity,pk" and the vertex value is the same
     * key as a Pair, so a record reached twice is parsed once.
     */
    private final Graph<Pair<String, String>> g = new Graph<>();

    /**
     * Only the root's metadata is resolved here; referenced records get theirs in parseRef.
     */
    public DependentParser(String entity, Map<String, Object> data, ResourceMapping resourceMapping) {
        this.entityType = EntityMetadataCache.getDataEntityType(entity);
        this.data = data;
        this.resourceMapping = resourceMapping;
    }


    /**
     * 解析数据关系
     * @return 资源对象
     */
    public List<Pair<String, String>> parse() {
        // The root is walked with a null parent. Its references attach to the root's own key only
        // when the record carries masterid.
        append(entityType, data, null);
        return g.topSort();
    }

    /**
     * 添加资源对象调用入口
     * @param entityType 元数据实体
     * @param data 元数据数据
     */
    private void append(IDataEntityType entityType, Map<String, Object> data, String parent) {
        // Only a record whose key is new is walked. This ends cycles and avoids repeated work when
        // the same resource is referenced from several places.
        boolean added = appendNode(data);
        if (added) {
            doParse(entityType, data, parent);
        }
    }

    /**
     * 父节点存储
     * @param data 数据
     * @return 是否为新增节点
     */
    private boolean appendNode(Map<String, Object> data) {
        String key = getKey(data);
        if (g.contains(key)) {
            return false;
        }
        // The Pair form (entity, pk) is what loadDependencies later maps back to entry rows.
        g.appendVertex(key, keyToPair(key));
        return true;
    }

    /**
     * 处理资源对象依赖
     * @param entityType 元数据实体
     * @param data 元数据数据
     * @param parent 父节点元数据唯一标识
     */
    private void doParse(IDataEntityType entityType, Map<String, Object> data, String parent) {
        // The multi-base-data type is tested first, so such a property takes the multi-valued
        // path. The last branch applies only while walking an entry row type, where the owning
        // entity name and the entry name identify an indirect reference.
        for (IDataEntityProperty p : entityType.getProperties()) {
            if (p instanceof MulBasedataProp) {
                parseMulBaseData(data, (MulBasedataProp) p, parent);
            } else if (p instanceof BasedataProp) {
                parseBaseData(data, (BasedataProp) p, parent);
            } else if (p instanceof EntryProp) {
                // For a data copy, the entry is first scanned for column paths that point into the
                // source and target schemas, then walked like any other entry.
                if ("isc_data_copy".equals(entityType.getName())) {
                    parseDcEntry(data, (EntryProp) p);
                }
                parseEntry(data, (EntryProp) p);
            } else if(entityType instanceof EntryType
                    && isIndirectRef(entityType.getParent().getName(),entityType.getName(),p.getName())){
                // Here parent is the owning record's key, passed down by parseEntry.
                parseIndirectRef(data, entityType.getParent().getName(), parent);
            }
        }
    }

    private boolean isIndirectRef(String entity,String entry,String field){
        // A field counts as an indirect reference only when the triple (owning entity, entry,
        // field) is in the configured set.
        Set<Triple<String,String,String>> indirectRefSet = EntityAndFieldsFilter.getIndirectRefSet();
        return indirectRefSet.contains(new Triple<>(entity,entry,field));
    }

    /**
     * 处理间接引用依赖
     * @param data 数据
     * @param entity 实体
     * @param parent 父节点元数据唯一标识
     */
    private void parseIndirectRef(Map<String, Object> data, String entity, String parent) {
        // The handler is chosen by the owning entity name. The referenced record's id is read from
        // the map the handler returns, and the edge goes to parent.
        DependentParseHandler handler = DependentParseHandlerFactory.get(entity);
        //当前子元数据间接引用了父元数据
        Map<String,Object> indirectRef = handler.getIndirectRef(parent, data, resourceMapping);
        if(!indirectRef.isEmpty()){
            String refId = D.s(indirectRef.get("id"));
            parseRef(entity,refId,parent);
        }
    }

    /**
     * 处理多BOS基础数据引用的依赖
     * @param data 数据
     * @param p 多BOS基础数据引用字段
     * @param parent 父节点元数据唯一标识
     */
    private void parseMulBaseData(Map<String, Object> data, MulBasedataProp p, String parent) {
        String name = p.getName();
        Object value = data.get(name);
        if (value == null) {
            return;
        }
        // Each element is turned into a string id. Ids that are not in the solution are skipped
        // rather than loaded.
        List<?> list = CollectionUtils.toList(value);
        String entity = p.getComplexType().getName();
        for (Object v : list) {
            String refId = D.s(v);
            if (!resourceMapping.exists(entity, refId)) {
                continue;
            }
            // A record that has masterid attaches the reference to itself. Any other record
            // attaches it to parent, which for entry rows is the owning record.
            if(data.containsKey("masterid")){
                parseRef(entity, refId, getKey(data));
            }else {
                parseRef(entity, refId, parent);
            }
        }
    }

    /**
     * 处理单BOS基础数据引用的依赖
     * @param data 数据
     * @param p 单BOS基础数据字段
     * @param parent 父节点元数据唯一标识
     */
    private void parseBaseData(Map<String, Object> data, BasedataProp p, String parent) {
        String refEntity;
        // For an item-class field, the referenced entity name is read from the record's type
        // field, so it can differ per record. Otherwise the field fixes it.
        if (p instanceof ItemClassProp) {
            ItemClassProp itemClassProp = (ItemClassProp) p;
            refEntity = D.s(data.get(itemClassProp.getTypePropName()));
        } else {
            refEntity = p.getBaseEntityId();
        }
        String propIdName = p.getRefIdPropName();
        Object originalId = data.get(propIdName);
        String refId = D.s(originalId);
        // Ids that are absent or not in the solution stop here, so parseRef is reached only for
        // solution resources.
        if (!resourceMapping.exists(refEntity, refId)) {
            return;
        }
        if(data.containsKey("masterid")){
            parseRef(refEntity, refId, getKey(data));
        }else {
            parseRef(refEntity, refId, parent);
        }
    }

    /**
     * 按需解析依赖
     * @param refEntity 引用的元数据的 实体
     * @param refId 引用的元数据的 Id
     * @param parent 父节点元数据唯一标识
     */
    private void parseRef(String refEntity, String refId, String parent) {
        Map<String, Object> refData = resourceMapping.load(refEntity, refId);
        String from = getKey(refData);
        // If this exact edge already exists, the referenced record has already been handled for
        // this parent.
        if (g.contains(from, parent)) {
            return;
        }
        // The referenced record is walked before its edge is added, so its own dependencies enter
        // the graph first. append skips the walk when the vertex already exists.
        append(EntityMetadataCache.getDataEntityType(refEntity), refData, parent);
        g.append(from, parent);
    }

    /**
     * 处理单据体依赖
     * @param data 数据
     * @param p 单据体
     */
    private void parseEntry(Map<String, Object> data, EntryProp p) {
        String name = p.getName();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list = (List<Map<String, Object>>) data.get(name);
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        // Rows are walked with the owning record's key as parent and get no vertex of their own,
        // so references inside a row attach to the owning record.
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            IDataEntityType type = p.getItemType();
            doParse(type, map, getKey(data));
        }
    }

    /**
     * 处理数据拷贝关联引用关系
     * @param data 数据
     * @param p 单据体
     */
    private void parseDcEntry(Map<String, Object> data, EntryProp p){
        String entryName = p.getName();
        // Only these three entries hold column paths. The source and target schemas are each
        // flattened into a path-to-schema map before any row is read.
        if("mapping_entries".equals(entryName) || "filter_entries".equals(entryName) || "sort_entries".equals(entryName)){
            Object source_schema_id = data.get("source_schema_id");
            Object target_schema_id = data.get("target_schema_id");
            //源源数据模型字段映射表
            Map<String,Map<String,Object>> srcRefMap = new HashMap<>(16);
            Map<String,Object> source_schema = resourceMapping.load("isc_metadata_schema",source_schema_id);
            getRefMap(null,source_schema,srcRefMap);
            //目标源数据模型字段映射表
            Map<String,Map<String,Object>> tarRefMap = new HashMap<>(16);
            Map<String,Object> target_schema = resourceMapping.load("isc_metadata_schema",target_schema_id);
            getRefMap(null,target_schema,tarRefMap);
            List<Map<String, Object>> entries = (List<Map<String, Object>>) data.get(entryName);
            for (Map<String, Object> e : entries) {
                DataEntityPropertyCollection collection = p.getItemType().getProperties();
                for (IDataEntityProperty prop : collection) {
                    String name = prop.getName();
                    String value = D.s(e.get(name));
                    if(value == null) {
                        continue;
                    }
                    // mapping_src_column resolves against the source schema and mapping_tar_column
                    // against the target schema. filter_column and sort_field resolve only against
                    // the source schema. Each hit attaches the schema to the data copy record.
                    if("mapping_entries".equals(entryName)){
                        if("mapping_src_column".equals(name)){
                            setRef(srcRefMap, value, getKey(data));
                        } else if("mapping_tar_column".equals(name)){
                            setRef(tarRefMap, value, getKey(data));
                        }
                    } else if("filter_entries".equals(entryName)){
                        if("filter_column".equals(name)) {
                            setRef(srcRefMap, value, getKey(data));
                        }
                    }else {
                        if("sort_field".equals(name)) {
                            setRef(srcRefMap,value,getKey(data));
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置引用关系
     * @param refMap 引用表
     * @param value 引用字段
     * @param parentDc 父节点元数据唯一标识
     */
    private void setRef(Map<String,Map<String,Object>> refMap,String value,String parentDc){
        // The column value must equal a flattened path exactly, e.g. "order.customer". A value
        // that matches no path adds nothing.
        Map<String,Object> ref = refMap.get(value);
        if(ref != null){
            String refId = D.s(ref.get("id"));
            String refEntity = D.s(ref.get("$entityname"));
            parseRef(refEntity,refId,parentDc);
        }
    }

    /**
     * 获取该实体的所有引用字段
     * @param parent 父节点唯一标识
     * @param metaSchema 源数据/目标数据
     * @param map 引用字段Map
     */
    private void getRefMap(String parent,Map<String,Object> metaSchema,Map<String,Map<String,Object>> map) {
        // Walks the schema's prop_entryentity rows. A REF row maps its path to the schema named by
        // data_schema in the same group. An ENTRIES row recurses into that schema, using the path
        // as prefix. Example: a row order of type ENTRIES, whose schema has a REF row customer,
        // yields the key order.customer.
        if(metaSchema == null){
            return;
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> prop_entryentity = (List<Map<String, Object>>) metaSchema.get("prop_entryentity");
        Map<String, Object> metaschemaObject = null;
        for (Map<String, Object> prop : prop_entryentity) {
            String data_schema = D.s(prop.get("data_schema"));
            String data_type = D.s(prop.get("data_type"));
            String prop_name = D.s(prop.get("prop_name"));
            // group_id comes from the schema being walked, so a nested schema is looked up in its
            // own group.
            long groupId = D.l(metaSchema.get("group_id"));
            if ("REF".equals(data_type) || "ENTRIES".equals(data_type)) {
                metaschemaObject = resourceMapping.loadMetaSchemaByNumberAndGroup(groupId, data_schema);
                // A schema that is not in the solution is skipped, together with everything
                // beneath it.
                if(metaschemaObject.isEmpty()){
                    continue;
                }
                String key = parent == null? prop_name : parent+"."+prop_name;
                if("REF".equals(data_type)){
                    map.put(key,metaschemaObject);
                } else {
                    getRefMap(key,metaschemaObject,map);
                }
            }
        }
    }

    /**
     * Example: isc_metadata_schema with id 42 gives "isc_metadata_schema,42", which keyToPair
     * splits back into its two parts.
     */
    private String getKey(Map<String, Object> data) {
        String entity = D.s(data.get("$entityname"));
        String pk = D.s(data.get("id"));
        return entity + "," + pk;
    }

    private Pair<String, String> keyToPair(String key) {
        String[] split = key.split(",");
        String entity = split[0];
        String pk = split[1];
        return new Pair<>(entity, pk);
    }
}
