// Stand-in for the host platform's API (kd.bos): the cache of a page by page id, kept in this JVM and shared by all PageCache objects of that page.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
	private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
	private final Map<String, String> map;

	public PageCache(String pageId) {
		map = PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
	}

	public String get(String key) {
		return map.get(key);
	}

	public void put(String key, String value) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}

	public void remove(String key) {
		map.remove(key);
	}
}
