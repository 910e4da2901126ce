// Stand-in for the host platform's API (kd.bos): hands out the in-JVM caches by region and name.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();
	private final Map<String, LocalMemoryCache> locals = new ConcurrentHashMap<>();
	private final Map<String, DistributeSessionlessCache> distributed = new ConcurrentHashMap<>();
	private final TempFileCache temp = new TempFileCache();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
		return locals.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(info.timeout * 1000L));
	}

	/**
	 * Kept in this JVM in this stub, unlike the platform's cache, which is shared across servers.
	 */
	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return distributed.computeIfAbsent(region, k -> new DistributeSessionlessCache());
	}

	public TempFileCache getTempFileCache() {
		return temp;
	}
}
