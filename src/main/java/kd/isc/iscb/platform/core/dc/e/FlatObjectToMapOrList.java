/*
 * Recursively turns any value into plain maps, lists and leaf values so that scripts receive
 * simple structures. call hands the first argument to flat. flat walks entity properties, map
 * entries, collections, arrays and bean getters, and raises the depth by one at each level. Leaves
 * such as strings, numbers, dates and enums stop the walk.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * flatObjectToMapOrList(obj)：把任意对象（实体、集合、数组、JavaBean）递归转换为普通的 Map/List。
 */
public class FlatObjectToMapOrList implements NativeFunction {

	@Override
	public String name() {
		return "flatObjectToMapOrList";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// With no arguments the function yields null; any extra arguments are ignored.
		return args.length == 0 ? null : flat(args[0], 0);
	}

	@SuppressWarnings("unchecked")
	private static Object flat(Object v, int depth) {
		// Past depth 32 the value is returned as it stands, unflattened, which bounds the
		// recursion on cyclic or very deep graphs.
		if (v == null || depth > 32 || v instanceof CharSequence || v instanceof Number || v instanceof Boolean
				|| v instanceof Date || v instanceof Character || v instanceof Enum || v instanceof BigDecimal) {
			// Any CharSequence, for example a StringBuilder, comes back as a String.
			return v instanceof CharSequence ? v.toString() : v;
		}
		if (v instanceof DynamicObject) {
			DynamicObject obj = (DynamicObject) v;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
				map.put(p.getName(), flat(obj.get(p.getName()), depth + 1));
			}
			return map;
		}
		if (v instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) v).entrySet()) {
				// Keys become strings via String.valueOf, so a null key becomes "null" and keys
				// that stringify alike overwrite one another.
				map.put(String.valueOf(e.getKey()), flat(e.getValue(), depth + 1));
			}
			return map;
		}
		if (v instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object e : (Collection<?>) v) {
				list.add(flat(e, depth + 1));
			}
			return list;
		}
		if (v.getClass().isArray()) {
			if (v instanceof byte[]) {
				// Byte arrays stay as raw bytes rather than becoming a list of numbers.
				return v;
			}
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(v); i++) {
				list.add(flat(Array.get(v, i), depth + 1));
			}
			return list;
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Method m : v.getClass().getMethods()) {
			String n = m.getName();
			// getClass is declared on Object, so it never becomes a property.
			if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
				continue;
			}
			// getName yields Name and isActive yields Active; a method named just get or is yields
			// null and is skipped.
			String prop = n.startsWith("get") && n.length() > 3 ? n.substring(3) : n.startsWith("is") && n.length() > 2 ? n.substring(2) : null;
			if (prop == null) {
				continue;
			}
			try {
				// The first letter is lowered, so Name becomes name. A getter that throws is left
				// out of the map.
				map.put(Character.toLowerCase(prop.charAt(0)) + prop.substring(1), flat(m.invoke(v), depth + 1));
			} catch (Exception e) {
				// 读取失败的属性忽略
			}
		}
		// An object with no readable getter is returned itself instead of an empty map.
		return map.isEmpty() ? v : map;
	}
}
