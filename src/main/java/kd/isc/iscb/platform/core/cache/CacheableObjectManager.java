/*
 * Caches small business objects in one shared local memory cache. Objects can be looked up by id,
 * by number or by a QFilter. Each lookup builds a key from the value, the target class and the
 * current account, and returns the cached entry on a hit. On a miss it finds the id through
 * BusinessDataServiceHelper and builds the object with the factory registered for that class.
 * Misses are stored as a NULL sentinel, so absent objects are not queried again until clearCache
 * runs. Factories must be registered through registerFactory before any lookup for their class.
 */
package kd.isc.iscb.platform.core.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 按ID、编码或过滤条件缓存一些对象。有缓存，就必然会有一致性问题，
 * <ul>
 *     <li>看到缓存则视为有效数据</li>
 *     <li>按ID、编码加载时，若没有缓存，则加入缓存</li>
 *     <li>缓存中的对象被修改后不会自动同步，需调用clearCache()清理缓存</li>
 *     <li>若缓存建立在编码上，必须尽量使用唯一编码；</li>
 *     <li>本缓存仅适用于数据量少的对象，不适合存一些数据量大的东西</li>
 * </ul>
 */
public class CacheableObjectManager {
    public static <T extends ObjectSizeIgnored> T get(Class<T> target, Long id) {
        return get(target, "id", id);
    }

    public static <T extends ObjectSizeIgnored> T getByNumber(Class<T> target, String number) {
        return get(target, "number", number);
    }

    public static <T extends ObjectSizeIgnored> T getByFilter(Class<T> target, QFilter filter) {
        // The filter's string form becomes part of the key, so filters with the same text share
        // one cache entry.
        String key = generateCacheKey(filter, target);
        T obj = (T) cache.get(key);
        if (obj == null) {
            CacheableObjectFactory<T> factory = getFactory(target);
            // find throws if the filter matches more than one row, unlike findOne below.
            Object id = find(factory.entityType(), filter);
            obj = id == null ? null : regetFromCacheOrCreate(target, id, factory);
            putInCache(obj, filter, target);
        }
        // The sentinel stored for a cached miss is turned back into null for callers.
        return obj == NULL ? null : obj;
    }

    public static <T extends ObjectSizeIgnored> T findOne(Class<T> target, QFilter filter) {
        String key = generateCacheKey(filter, target);
        T obj = (T) cache.get(key);
        if (obj == null) {
            CacheableObjectFactory<T> factory = getFactory(target);
            DynamicObject[] list = BusinessDataServiceHelper.load(factory.entityType(), "id", new QFilter[]{filter});
            if (list.length > 0) {
                // The first row wins when several match, and no error is raised for the others.
                obj = regetFromCacheOrCreate(target, list[0].get("id"), factory);
            }
            putInCache(obj, filter, target);
        }
        return obj == NULL ? null : obj;
    }

    public static <T extends ObjectSizeIgnored> boolean cacheContains(Class<T> target, Long id) {
        String key = generateCacheKey(id, target);
        // This is also true for ids cached as misses, because the NULL sentinel is stored under
        // the same key.
        return cache.contains(key);
    }

    private static <T extends ObjectSizeIgnored> T get(Class<T> target, String field, Object value) {
        String key = generateCacheKey(value, target);
        T obj = (T) cache.get(key);
        if (obj == null) {
            obj = createObject(target, field, value);
            putInCache(obj, value, target);
        }
        return obj == NULL ? null : obj;
    }

    private static <T extends ObjectSizeIgnored> T createObject(Class<T> target, String field, Object value) {
        CacheableObjectFactory<T> factory = getFactory(target);
        // Lookups by id load directly. Any other field is first resolved to a single id with an
        // equality filter.
        if ("id".equals(field)) {
            return createById(factory, value);
        } else {
            Object id = find(factory.entityType(), field, value);
            return id == null ? null : regetFromCacheOrCreate(target, id, factory);
        }
    }

    private static <T extends ObjectSizeIgnored> T createById(CacheableObjectFactory<T> factory, Object id) {
        String selector = factory.getDynamicObjectSelector();
        DynamicObject cfg;
        // A null selector loads the entity with the default field set; otherwise only the selected
        // fields are loaded.
        if (selector == null) {
            cfg = BusinessDataServiceHelper.loadSingle(id, factory.entityType());
        } else {
            cfg = BusinessDataServiceHelper.loadSingle(id, factory.entityType(), selector);
        }
        // The factory receives whatever loadSingle returned.
        return factory.create(cfg);
    }

    /**
     * Reuses an instance already cached under its id so that lookups by number or filter share it.
     * A newly built object is not stored under the id key here; callers store it only under their
     * own key.
     */
    private static <T extends ObjectSizeIgnored> T regetFromCacheOrCreate(Class<T> target, Object id, CacheableObjectFactory<T> factory) {
        String key = generateCacheKey(id, target);
        T obj = (T) cache.get(key);
        if (obj != null) {
            return obj;
        }
        return createById(factory, id);
    }

    private static <T extends ObjectSizeIgnored> CacheableObjectFactory<T> getFactory(Class<T> target) {
        CacheableObjectFactory<T> factory = factories.get(target);
        if (factory == null) {
            throw new IllegalArgumentException("目标对象（" + target.getName() + "）的工厂对象未注册。");
        }
        return factory;
    }

    private static Object find(String entity, String field, Object value) {
        QFilter filter = new QFilter(field, "=", value);
        return find(entity, filter);
    }

    private static Object find(String entity, QFilter filter) {
        DynamicObject[] list = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{filter});
        // Zero matches mean not found, one match gives its id, and more than one match is treated
        // as an error.
        switch (list.length) {
            case 0:
                return null;
            case 1:
                return list[0].get("id");
            default:
                throw new IllegalArgumentException("通过条件（" + filter + "）获取到多个类型为（" + entity + "）的动态对象！");
        }
    }

    private static void putInCache(Object obj, Object value, Class<?> target) {
        String key = generateCacheKey(value, target);
        if (obj != null) {
            cache.put(key, obj);
        } else {
            // Caching the sentinel on a miss stops repeated database queries for objects that do
            // not exist.
            cache.put(key, NULL);
        }
    }

    private static String generateCacheKey(Object value, Class<?> target) {
        // For example, id 42 gives "42:" plus the identity hash of the class plus "@" plus the
        // account id. Including the account keeps tenants apart inside the one shared cache.
        return value + ":" + System.identityHashCode(target) + "@" + RequestContext.get().getAccountId();
    }

    public static void clearCache() {
        // Removes entries for all accounts and all target classes at once.
        cache.clear();
    }

    private static final ReadLockFreeMap<Class, CacheableObjectFactory> factories = new ReadLockFreeMap<Class, CacheableObjectFactory>();

    public static <T extends ObjectSizeIgnored> void registerFactory(CacheableObjectFactory<T> factory) {
        Class<T> target = factory.target();
        // Factories are keyed by the class from target(); the exception is raised whenever
        // putIfAbsent returns anything other than this factory.
        if (factories.putIfAbsent(target, factory) != factory) {
            throw new IllegalArgumentException("目标对象（" + target.getName() + "）的工厂对象已注册。");
        }
    }

    private static void innerClear() {
        factories.clear();
    }

    private final static LocalMemoryCache cache;
    private final static Object NULL;

    static {
        CacheConfigInfo info = new CacheConfigInfo();
        // 60 * 60 * 100 gives a timeout of 360,000. Entry size is limited by the max memory
        // setting of 8,192.
        info.setTimeout(60 * 60 * 100);
        info.setMaxMemSize(8192);
        CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
        cache = commonCacheFactory.$getOrCreateLocalMemoryCache("ISCC", "bd", info);
        // A distinct instance that can never equal a real object, so it marks "looked up, not
        // found".
        NULL = new ObjectSizeIgnored() {
        };
    }
}
