/*
 * Resolves event-source integration objects for the HUB connector. It gathers the metadata lists
 * of every ResourceType. For a single object named metadata/number, it loads the record and
 * dispatches to the retriever of the ResourceType whose constant name equals the record's entity
 * name. Event binding also uses retrieveEventSrcObject and getDynamicObject, so the same name
 * format and not-found errors apply there.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.retriever.MetaRetriever;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 获取集成云HUB数据源事件源列表,及事件源操作列表
 * 按事件源类型分发到对应的元数据读取实现
 */
public class EventSrcUtil {

    /**
     * 汇总所有事件源类型的元数据列表
     * KEY：集成对象标识
     * Value：元数据类型
     */
    public static Map<String, MetaType> getList(){
        // putAll runs in enum declaration order, so on a key collision a later constant's entry
        // overwrites an earlier one.
        Map<String, MetaType> metaList = new HashMap<>(128);
        for (ResourceType type : ResourceType.values()) {
            MetaRetriever retriever = type.getMetaRetriever();
            Map<String, MetaType> currentTypeList = retriever.getMetaList();
            metaList.putAll(currentTypeList);
        }
        return metaList;
    }

    public static List<Map<String, Object>> getMataInfo(String fullname){
        //先读一遍，对象，然后判断这个对象类型，分发
        DynamicObject obj = retrieveEventSrcObject(fullname);
        String typeDisplayName = obj.getDataEntityType().getName();
        // valueOf throws IllegalArgumentException when the record's entity is not one of the
        // ResourceType constants.
        ResourceType resourceType = ResourceType.valueOf(typeDisplayName);
        MetaRetriever metaRetriever = resourceType.getMetaRetriever();
        return metaRetriever.getMetaInfo(obj);
    }

    public static DynamicObject retrieveEventSrcObject(String fullname){
        if (!fullname.contains("/")){
            throw new IscBizException("事件源集成对象全名不合法，正确格式应该为【元数据编码/数据编码】，而当前全名为："+ fullname);
        }
        String[] split = fullname.split("/");
        String entity = split[0];
        // Using substring instead of split[1] keeps any later slashes in the number:
        // 'isc_service_flow/A/B' gives entity 'isc_service_flow' and number 'A/B'.
        String number = fullname.substring(entity.length()+1);
        return getDynamicObject(number, EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject getDynamicObject(String number, MainEntityType entityType) {
        QFilter qFilter = new QFilter("number","=",number);
        // Existence is checked first, so a number with no record raises the business error below.
        if (QueryServiceHelper.exists(entityType.getName(), new QFilter[]{qFilter})){
            return BusinessDataServiceHelper.loadSingleFromCache(entityType.getName(), new QFilter[]{qFilter});
        }
        throw new IscBizException("编码为"+number+"的"+entityType.getDisplayName()+"不存在。");
    }

}
