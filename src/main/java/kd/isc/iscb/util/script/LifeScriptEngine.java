package kd.isc.iscb.util.script;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.isc.iscb.util.script.core.PropertyAccessor;

/** Engine-wide settings: property accessors for Java types, and a cached clock. */
public final class LifeScriptEngine {
	private static final CopyOnWriteArrayList<PropertyAccessor> ACCESSORS = new CopyOnWriteArrayList<PropertyAccessor>();
	private static final Map<Class<?>, Object> BY_CLASS = new ConcurrentHashMap<Class<?>, Object>();
	private static final Object NONE = new Object();
	private static volatile long now = System.currentTimeMillis();

	private LifeScriptEngine() {
	}

	public static void register(PropertyAccessor accessor) {
		ACCESSORS.add(0, accessor);
		BY_CLASS.clear();
	}

	/** The accessor whose target class the given class is assignable to, or null. */
	public static PropertyAccessor getAccessor(Class<?> cls) {
		Object a = BY_CLASS.get(cls);
		if (a == null) {
			a = NONE;
			for (PropertyAccessor pa : ACCESSORS) {
				if (pa.targetClass().isAssignableFrom(cls)) {
					a = pa;
					break;
				}
			}
			BY_CLASS.put(cls, a);
		}
		return a == NONE ? null : (PropertyAccessor) a;
	}

	/** The cached current time in milliseconds (refreshed by setNow()). */
	public static long getNow() {
		return now;
	}

	public static void setNow() {
		now = System.currentTimeMillis();
	}
}
