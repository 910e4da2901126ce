/*
 * Keeps a numeric version per URL in a local memory cache, read over HTTP from that URL. get loads
 * and stores the value on a miss, and remove drops the entry so the next get reads it again.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;

public class ConnectorVersion {
	private static final LocalMemoryCache cache;

	static {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(360000);
		info.setMaxMemSize(512);
		CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
		cache = commonCacheFactory.$getOrCreateLocalMemoryCache("ISCV", "bd", info);
	}

	public static double get(String url) {
		Double version = (Double) cache.get(url);
		if (version == null) {
			version = load(url);
			cache.put(url, version);
		}
		return version;
	}

	public static void remove(String url) {
		cache.remove(url);
	}

	/**
	 * The bodies "OK" and "NOP" count as version 1.0, and any other body must parse as a double.
	 * Parse and network failures are rethrown through D.e.
	 */
	private static Double load(String url) {
		try {
			String version = NetUtil.httpRead(url, "UTF-8");
			switch (version) {
				case "OK":
					return 1.0;
				case "NOP":
					return 1.0;
				default:
					return Double.valueOf(version);
			}
		} catch (Exception e) {
			throw D.e(e);
		}
	}
}
