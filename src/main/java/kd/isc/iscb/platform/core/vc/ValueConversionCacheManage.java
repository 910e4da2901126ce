/*
 * Caches conversion results by rule and source value at two levels: the "ISCB" application cache
 * (called redis here) and the isc_value_convert_cache entity. `get` checks the application cache
 * first, then the database, and copies a database hit into the application cache. `save` writes
 * each level the rule enables. Public reads and writes synchronize on the class.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 数据转换缓存管理。
 */
public class ValueConversionCacheManage {

	private static final String FIELD_ID = "id";
	private static final String FIELD_TAR = "tar";
	private static final String FIELD_SRC = "src";
	private static final String FIELD_CONVERT_RULE = "convert_rule";
	private static final String ISC_VALUE_CONVERT_CACHE = "isc_value_convert_cache";
	/**
	 * Keys take the form "ruleNumber:src"; for example, rule R01 with source 42 gives "R01:42".
	 */
	private static final IAppCache cache = AppCache.get("ISCB");

	public synchronized static Object get(ValueConversionRule rule, Object src) {
		if (src == null)
			return null;

		if (rule.useRedisCache()) {
			Object tar = cache.get(getKey(rule, src), String.class);
			if (tar != null)
				return tar;
		}

		if (rule.useDbCache()) {
			Object tar = getDbCache(rule, src);
			if (tar != null) {
				putToRedisCache(getKey(rule, src), tar);
				return tar;
			}
		}

		return null;
	}

	public synchronized static void save(ValueConversionRule rule, Object src, Object tar) {
		// Null sources and results are never cached, so a conversion that yields null runs again
		// each time.
		if (src == null || tar == null) {
			return;
		}

		if (rule.useRedisCache()) {
			String key = getKey(rule, src);
			putToRedisCache(key, tar);
		}

		if (rule.useDbCache()) {
			saveDbCache(rule, src, tar);
		}
	}

	/**
	 * Only the application-cache entry is removed. The database row stays and can repopulate it on
	 * the next get.
	 */
	public synchronized static void clearRedisCache(DynamicObject rule, Object src) {
		String key = getKey(rule.getString("number"), src);
		cache.remove(key);
	}

	public static String getKey(String ruleNumber, Object src) {
		return ruleNumber + ":" + src;
	}

	private static String getKey(ValueConversionRule rule, Object src) {
		return getKey(rule.name(), src);
	}

	private static synchronized void putToRedisCache(String key, Object tar) {
		cache.remove(key);
		cache.put(key, tar);
	}

	private static Object getDbCache(ValueConversionRule rule, Object src) {
		DynamicObject object = getCacheDynamicObject(rule, src);
		return object == null ? null : object.get(FIELD_TAR);
	}

	private static void saveDbCache(ValueConversionRule rule, Object src, Object tar) {
		// An existing row is reloaded in full by id so the save updates it rather than adding a
		// second row for the same rule and source.
		DynamicObject object = getCacheDynamicObject(rule, src);
		if (object == null) {
			object = BusinessDataServiceHelper.newDynamicObject(ISC_VALUE_CONVERT_CACHE);
		} else {
			object = BusinessDataServiceHelper.loadSingle(object.get(FIELD_ID), ISC_VALUE_CONVERT_CACHE);
		}
		object.set(FIELD_CONVERT_RULE, rule.getRuleConfig());
		object.set(FIELD_SRC, src);
		object.set(FIELD_TAR, tar);
		SaveServiceHelper.save(new DynamicObject[] { object });
	}

	private static DynamicObject getCacheDynamicObject(ValueConversionRule rule, Object src) {
		DynamicObject ruleConfig = rule.getRuleConfig();
		// A row matches on the rule's primary key and the exact source value.
		QFilter filter = new QFilter(FIELD_CONVERT_RULE, "=", ruleConfig.getPkValue()).and(new QFilter(FIELD_SRC, "=", src));
		return QueryServiceHelper.queryOne(ISC_VALUE_CONVERT_CACHE, "id, tar", new QFilter[] { filter });
	}
}
