/*
 * Loads single business data objects either straight from the database or through the platform
 * cache. The isc.basedata.loadfromdb system property selects the source per tenant. Filter lookups
 * return null when nothing matches and throw IscBizException when several records match, listing
 * the keys found. Primary-key lookups report a missing record as IscBizException naming the entity
 * and id. The cache path does this on a null result; the entity-name overload does it by matching
 * the library's deleted-record message.
 */
package kd.isc.iscb.platform.core.proxy;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class BusinessDataServiceHelperProxy {

    /**
     * Tenant-scoped property name; only the value "true", in any letter case, selects database
     * loading.
     */
    public static final String LOAD_FROM_DB = "isc.basedata.loadfromdb";

    public static DynamicObject loadSingleByFilter(DynamicObjectType type, QFilter[] qFilters) {
        String tenantId = RequestContext.get().getTenantId();
        String loadFromDB = SystemPropertyUtils.getProptyByTenant(LOAD_FROM_DB, tenantId);

        // Any other value, including an unset property, reads through the cache.
        if("true".equalsIgnoreCase(loadFromDB)) {
            return loadSingleFromDB(type, qFilters);
        } else {
            return loadSingleFromCache(type, qFilters);
        }
    }

    private static DynamicObject loadSingleFromDB(DynamicObjectType type, QFilter[] qFilters) {
        String entity = type.getName();
        // At most 10 keys are fetched, which is enough to tell one match from several; the
        // duplicate message therefore lists no more than 10 keys.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(type.getName(), qFilters, null, 10);

        if(pks.size() == 1) {
            return BusinessDataServiceHelper.loadSingle(pks.get(0), type);
        } else if (pks.size() > 1) {
            String filter = getFilter(qFilters);
            throw new IscBizException("根据过滤条件" + filter + "，查询到实体[" + entity + "]有多条记录符合条件:" + StringUtil.join(pks, ","));
        } else {
            return null;
        }
    }

    private static DynamicObject loadSingleFromCache(DynamicObjectType type, QFilter[] qFilters) {
        String entity = type.getName();
        Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache(type, qFilters);

        // Same outcomes as the database path: one object is returned, several throw, and none
        // gives null.
        if(objects.size() == 1) {
            return objects.values().iterator().next();
        } else if (objects.size() > 1) {
            String filter = getFilter(qFilters);
            throw new IscBizException("根据过滤条件" + filter + "，查询到实体[" + entity + "]有多条记录符合条件:" + StringUtil.join(objects.keySet(), ","));
        } else {
            return null;
        }
    }

    private static String getFilter(QFilter[] qFilters) {
        return StringUtil.join(qFilters, ";");
    }


    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        // The key is coerced to the primary key's type before either lookup. For example, the
        // string "42" becomes 42L for a long key, so callers may pass ids as text.
        pk = (type.getPrimaryKey() instanceof LongProp)?D.l(pk):D.s(pk);
        String tenantId = RequestContext.get().getTenantId();
        String loadFromDB = SystemPropertyUtils.getProptyByTenant(LOAD_FROM_DB, tenantId);

        if("true".equalsIgnoreCase(loadFromDB)) {
            return BusinessDataServiceHelper.loadSingle(pk, type);
        } else {
            // Only this cache branch checks for null; the database branch returns whatever
            // loadSingle gives.
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pk, type);
            if (obj == null) {
                throw new IscBizException("目标系统中（" + type.getName() +"）中不存在ID为（" + pk + "）的数据，请检查数据是否有误或数据已经被删除。");
            }
            return obj;
        }

    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        try {
            return BusinessDataServiceHelper.loadSingle(pk, entityName);
        }catch(Exception e) {
            // The error is recognised only by its message text. On a match, the entity's localised
            // display name is put into the new message; every other exception is rethrown
            // unchanged.
            if(e.getMessage() != null && e.getMessage().contains("可能已经被删除")) {
                String name = EntityMetadataCache.getDataEntityType(entityName).getDisplayName().getLocaleValue();
                throw new IscBizException("目标系统中（" + name +"）中不存在ID为（" + pk + "）的数据，请检查数据是否有误或数据已经被删除。", e);
            }
            throw e;
        }
    }
}
