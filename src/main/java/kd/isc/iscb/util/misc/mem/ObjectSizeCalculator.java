package kd.isc.iscb.util.misc.mem;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Estimates the memory an object graph holds (8-byte aligned, 12-byte headers, 4-byte references),
 * skipping ObjectSizeIgnored objects, classes and the classes the registered filters ignore. Strings,
 * collections and maps are measured through their public API.
 */
public final class ObjectSizeCalculator {

	private static final List<ClassFilter> FILTERS = new CopyOnWriteArrayList<ClassFilter>();

	private static final ConcurrentHashMap<Class<?>, Field[]> FIELDS = new ConcurrentHashMap<Class<?>, Field[]>();

	private ObjectSizeCalculator() {
	}

	public static void registerFilter(ClassFilter filter) {
		FILTERS.add(filter);
	}

	/** The estimated size in bytes of o and all it reaches. */
	public static long sizeOf(Object o) {
		IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();
		ArrayDeque<Object> todo = new ArrayDeque<Object>();
		if (o != null) {
			todo.push(o);
		}
		long total = 0;
		while (!todo.isEmpty()) {
			Object x = todo.pop();
			if (seen.put(x, Boolean.TRUE) != null || isIgnored(x)) {
				continue;
			}
			Class<?> c = x.getClass();
			if (c.isArray()) {
				int n = Array.getLength(x);
				Class<?> t = c.getComponentType();
				total += align(16 + (long) n * primitiveSize(t));
				if (!t.isPrimitive()) {
					for (Object item : (Object[]) x) {
						if (item != null) {
							todo.push(item);
						}
					}
				}
				continue;
			}
			if (x instanceof String) {
				total += 24 + align(16 + ((String) x).length() * 2L);
				continue;
			}
			if (x instanceof Collection) {
				// JDK internals are closed to reflection: count the items through the collection itself
				Collection<?> items = (Collection<?>) x;
				total += align(24 + 16 + items.size() * 8L);
				for (Object item : items.toArray()) {
					if (item != null) {
						todo.push(item);
					}
				}
				continue;
			}
			if (x instanceof Map) {
				Map<?, ?> m = (Map<?, ?>) x;
				total += align(48 + 16 + m.size() * 36L);
				for (Map.Entry<?, ?> e : new ArrayList<Map.Entry<?, ?>>(m.entrySet())) {
					if (e.getKey() != null) {
						todo.push(e.getKey());
					}
					if (e.getValue() != null) {
						todo.push(e.getValue());
					}
				}
				continue;
			}
			long size = 12;
			for (Field f : fields(c)) {
				Class<?> t = f.getType();
				size += primitiveSize(t);
				if (!t.isPrimitive()) {
					try {
						Object v = f.get(x);
						if (v != null) {
							todo.push(v);
						}
					} catch (IllegalAccessException e) {
						// a field that cannot be read is counted as a reference only
					}
				}
			}
			total += align(size);
		}
		return total;
	}

	private static boolean isIgnored(Object x) {
		if (x instanceof ObjectSizeIgnored || x instanceof Class || x instanceof ClassLoader || x instanceof Thread) {
			return true;
		}
		for (ClassFilter f : FILTERS) {
			if (f.isIgnored(x.getClass())) {
				return true;
			}
		}
		return false;
	}

	private static Field[] fields(Class<?> c) {
		Field[] fs = FIELDS.get(c);
		if (fs == null) {
			List<Field> list = new ArrayList<Field>();
			for (Class<?> k = c; k != null; k = k.getSuperclass()) {
				for (Field f : k.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers())) {
						try {
							f.setAccessible(true);
						} catch (RuntimeException e) {
							// closed module: its value is not followed
						}
						list.add(f);
					}
				}
			}
			fs = list.toArray(new Field[list.size()]);
			FIELDS.put(c, fs);
		}
		return fs;
	}

	private static int primitiveSize(Class<?> t) {
		if (t == long.class || t == double.class) {
			return 8;
		}
		if (t == int.class || t == float.class) {
			return 4;
		}
		if (t == short.class || t == char.class) {
			return 2;
		}
		if (t == byte.class || t == boolean.class) {
			return 1;
		}
		return 4;
	}

	private static long align(long size) {
		return (size + 7) & ~7L;
	}
}
