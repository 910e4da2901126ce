// Stand-in for the host platform's API (kd.bos): the host's services in this JVM; serviceMap (service name -> class) is what
// DispatchServiceHelper and ISC's service browser see.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.ScheduleManager;

public class ServiceFactory {
	static final Map<String, String> serviceMap = new HashMap<>();
	private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

	static {
		serviceMap.put("ScheduleManager", ScheduleManager.class.getName());
	}

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> type) {
		return (T) instances.computeIfAbsent(type, c -> {
			try {
				return c.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("cannot create service " + c.getName(), e);
			}
		});
	}
}
