/*
 * Keeps a per-account flag in a local memory cache named iscb_event_cache to record that event
 * data was initialised. initEventCache sets the flag and isInitialized reads it. removeEventCache
 * clears the whole cache, not just one key.
 */
package kd.isc.iscb.platform.core.connector.self;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;

public class CacheManager {
	private static final String KEY_PREFIX = "ISC_EVENT_";

	private static LocalMemoryCache getCache() {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(15 * 24 * 3600);
		info.setMaxMemSize(300);
		// The cache is chosen by the current RequestContext's account, while keys use the account
		// of the rc argument.
		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(),
				"iscb_event_cache", info);
	}

	public static void removeEventCache(RequestContext rc) {
		LocalMemoryCache cache = getCache();
		cache.clear();
	}

	public static void initEventCache(RequestContext rc) {
		LocalMemoryCache cache = getCache();
		String key = KEY_PREFIX + rc.getAccountId();
		cache.put(key, Boolean.TRUE);
	}

	public static boolean isInitialized(RequestContext rc) {
		String key = KEY_PREFIX + rc.getAccountId();
		LocalMemoryCache cache = getCache();
		return Boolean.TRUE.equals(cache.get(key));
	}
}
