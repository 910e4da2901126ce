package kd.isc.iscb.util.misc;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Reflection helpers.
 */
public final class ReflectionUtil {

	private ReflectionUtil() {
	}

	/** A new instance of the named class through its public no-argument constructor. */
	public static Object newInstance(String className) {
		Class<?> cls;
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			cls = Class.forName(className, true, cl == null ? ReflectionUtil.class.getClassLoader() : cl);
		} catch (ClassNotFoundException e) {
			try {
				cls = Class.forName(className);
			} catch (ClassNotFoundException e2) {
				throw new IscBizException("类不存在：" + className, e2);
			}
		}
		try {
			return cls.getConstructor().newInstance();
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	/** All interfaces that the class of o and its super classes implement. */
	public static Class<?>[] getInterfaces(Object o) {
		Set<Class<?>> set = new LinkedHashSet<Class<?>>();
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			addInterfaces(c, set);
		}
		return set.toArray(new Class<?>[set.size()]);
	}

	private static void addInterfaces(Class<?> c, Set<Class<?>> set) {
		for (Class<?> i : c.getInterfaces()) {
			if (set.add(i)) {
				addInterfaces(i, set);
			}
		}
	}
}
