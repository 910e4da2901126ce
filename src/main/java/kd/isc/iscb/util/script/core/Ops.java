/*
 * Holds the script language's value rules as static helpers for the evaluator: truthiness, text
 * conversion, arithmetic, equality, ordering, member and index access, and calls. Member reads try
 * Map, Context and toolkit targets first. Then they try a PropertyAccessor from LifeScriptEngine,
 * then length and list or array indexing, then Java getters, methods and public fields through
 * reflection. Method calls resolve through findMethod and convert arguments with coerce before
 * invoke. Type and lookup failures raise Fault, while exceptions thrown inside invoked Java
 * methods pass through.
 */
package kd.isc.iscb.util.script.core;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.util.Numeric;

/** Value semantics of the script language: truth, strings, operators, members, indexing and calls. */
public final class Ops {
	private Ops() {
	}

	/** An error of the engine's own value handling (the evaluator adds the line). */
	public static final class Fault extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		Fault(String message) {
			super(message);
		}

		Fault(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * null, false, numeric zero and empty text are false; every other value is true, including an
	 * empty list or map.
	 */
	public static boolean truthy(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return !Numeric.isZero((Number) v);
		}
		if (v instanceof CharSequence) {
			return ((CharSequence) v).length() > 0;
		}
		return true;
	}

	/**
	 * BigDecimal prints without an exponent. A whole-valued Double or Float below 1e15 in
	 * magnitude prints as a long, so 3.0 gives "3", while 3.5 and 1e20 fall through to
	 * String.valueOf.
	 */
	public static String str(Object v) {
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return String.valueOf((long) d);
			}
		}
		return String.valueOf(v);
	}

	public static Object add(Object a, Object b) {
		// Adds numerically only when each side is a number or null and at least one is a number,
		// with null counting as 0. Anything else, such as "a" + 1, is concatenated through str.
		if ((a instanceof Number || a == null) && (b instanceof Number || b == null) && (a != null || b != null)) {
			return Numeric.calc('+', a == null ? 0 : (Number) a, b == null ? 0 : (Number) b);
		}
		return str(a) + str(b);
	}

	/**
	 * Other operators always coerce both operands through num, so "4" and true are computed as
	 * numbers.
	 */
	public static Object arith(char op, Object a, Object b) {
		return Numeric.calc(op, num(a), num(b));
	}

	/**
	 * The order of checks matters. Numbers pass through, null is 0, Boolean is 1 or 0, and a Date
	 * is its epoch milliseconds. Anything else is parsed from its text, and a parse failure
	 * becomes Fault.
	 */
	public static Number num(Object v) {
		if (v instanceof Number) {
			return (Number) v;
		}
		if (v == null) {
			return 0;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1 : 0;
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		try {
			return Numeric.parse(v.toString());
		} catch (NumberFormatException e) {
			throw new Fault("not a number: " + v);
		}
	}

	/**
	 * Numbers of different types compare by value. A number against text compares numerically when
	 * the text parses and is unequal when it does not. Two CharSequences compare by content, so a
	 * StringBuilder equals a String with the same text.
	 */
	public static boolean looseEquals(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		if (a instanceof Number && b instanceof Number) {
			return Numeric.compare((Number) a, (Number) b) == 0;
		}
		if (a instanceof Number && b instanceof CharSequence || b instanceof Number && a instanceof CharSequence) {
			try {
				return Numeric.compare(num(a), num(b)) == 0;
			} catch (Fault e) {
				return false;
			}
		}
		if (a instanceof CharSequence && b instanceof CharSequence) {
			return a.toString().equals(b.toString());
		}
		return a.equals(b);
	}

	/**
	 * Text is never converted here, so "1" and 1 differ, while numbers of different Java types
	 * still compare by value.
	 */
	public static boolean strictEquals(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return Numeric.compare((Number) a, (Number) b) == 0;
		}
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Pairs are tried as numbers, then dates, then text. If only one side is a number, the other
	 * goes through num, so 5 against "7" compares 5 with 7. Otherwise both must be Comparable and
	 * of exactly the same class.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return Numeric.compare((Number) a, (Number) b);
		}
		if (a instanceof Date && b instanceof Date) {
			return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
		}
		if (a instanceof CharSequence && b instanceof CharSequence) {
			return a.toString().compareTo(b.toString());
		}
		if (a instanceof Number || b instanceof Number) {
			return Numeric.compare(num(a), num(b));
		}
		if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		throw new Fault("cannot compare " + a + " with " + b);
	}

	/** target.name */
	@SuppressWarnings("rawtypes")
	public static Object getMember(Object t, String name) {
		if (t instanceof Map) {
			return ((Map) t).get(name);
		}
		if (t instanceof Context) {
			return ((Context) t).get(name);
		}
		if (t instanceof AbstractToolKit) {
			NativeFunction fn = ((AbstractToolKit) t).get(name);
			if (fn == null) {
				throw new Fault(((AbstractToolKit) t).name() + "." + name + " is not a function");
			}
			return fn;
		}
		if (t == null) {
			throw new Fault("cannot read property '" + name + "' of null");
		}
		// An accessor found for the target's class handles every name, including length, ahead of
		// the built-in rules below.
		PropertyAccessor pa = LifeScriptEngine.getAccessor(t.getClass());
		if (pa != null) {
			return pa.get(t, name);
		}
		if ("length".equals(name)) {
			if (t instanceof CharSequence) {
				return ((CharSequence) t).length();
			}
			if (t instanceof Collection) {
				return ((Collection) t).size();
			}
			if (t.getClass().isArray()) {
				return Array.getLength(t);
			}
		}
		// On a list or array, any other name is treated as an index, so list.2 reads element 2.
		if (t instanceof List || t.getClass().isArray()) {
			return getIndex(t, name);
		}
		return getBean(t, name);
	}

	private static Object getBean(Object t, String name) {
		// Tries getX, then isX, then a no-argument method named exactly like the property, and
		// finally a public field. For "size" that is getSize, isSize, then size().
		String cap = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String m : new String[] { "get" + cap, "is" + cap, name }) {
			Method method = findMethod(t.getClass(), m, 0);
			if (method != null) {
				return invoke(method, t, new Object[0]);
			}
		}
		try {
			Field f = t.getClass().getField(name);
			return f.get(t);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new Fault("no property '" + name + "' in " + t.getClass().getName());
		}
	}

	/** target.name = value */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setMember(Object t, String name, Object v) {
		if (t instanceof Map) {
			((Map) t).put(name, v);
		} else if (t instanceof Context) {
			// A Context that refuses the write, such as a read-only ScriptContextWrapper, turns
			// into a Fault.
			if (!((Context) t).set(name, v)) {
				throw new Fault("property '" + name + "' is read-only");
			}
		} else if (t == null) {
			throw new Fault("cannot set property '" + name + "' of null");
		} else {
			PropertyAccessor pa = LifeScriptEngine.getAccessor(t.getClass());
			if (pa != null) {
				pa.set(t, name, v);
			} else if (t instanceof List || t.getClass().isArray()) {
				setIndex(t, name, v);
			} else {
				String m = "set" + (name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1));
				Method method = findMethod(t.getClass(), m, 1);
				if (method == null) {
					throw new Fault("no writable property '" + name + "' in " + t.getClass().getName());
				}
				invoke(method, t, new Object[] { v });
			}
		}
	}

	/** target[key] */
	@SuppressWarnings("rawtypes")
	public static Object getIndex(Object t, Object key) {
		// Out-of-range indexes on lists, arrays and text read as null; the index is truncated to
		// int, so 1.9 reads element 1.
		if (t instanceof List) {
			int i = num(key).intValue();
			List l = (List) t;
			return i >= 0 && i < l.size() ? l.get(i) : null;
		}
		if (t != null && t.getClass().isArray()) {
			int i = num(key).intValue();
			return i >= 0 && i < Array.getLength(t) ? Array.get(t, i) : null;
		}
		if (t instanceof CharSequence && key instanceof Number) {
			int i = ((Number) key).intValue();
			CharSequence s = (CharSequence) t;
			return i >= 0 && i < s.length() ? String.valueOf(s.charAt(i)) : null;
		}
		// A non-string key is used as it is only when the map holds it. Otherwise it is converted
		// with str and read as a member, so map[1] finds key "1" when Integer 1 is absent.
		if (t instanceof Map && !(key instanceof String) && ((Map) t).containsKey(key)) {
			return ((Map) t).get(key);
		}
		return getMember(t, key == null ? null : str(key));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setIndex(Object t, Object key, Object v) {
		// Writing past the end of a list pads it with nulls first. Setting index 3 on [a, b] grows
		// the list to size 4 and then replaces element 3, giving [a, b, null, v].
		if (t instanceof List) {
			List l = (List) t;
			int i = num(key).intValue();
			while (l.size() <= i) {
				l.add(null);
			}
			l.set(i, v);
		} else if (t != null && t.getClass().isArray()) {
			Array.set(t, num(key).intValue(), v);
		} else {
			setMember(t, str(key), v);
		}
	}

	/** fn(args) */
	public static Object call(ScriptContext ctx, Object fn, Object[] args) {
		if (fn instanceof NativeFunction) {
			return ((NativeFunction) fn).call(ctx, args);
		}
		throw new Fault(fn + " is not a function");
	}

	/** target.name(args): a function-valued property, a toolkit function, or a public Java method. */
	public static Object callMethod(ScriptContext ctx, Object t, String name, Object[] args) {
		if (t instanceof Map || t instanceof Context || t instanceof AbstractToolKit) {
			Object fn = getMember(t, name);
			// A Map target uses its own Java method only when the property is not a NativeFunction
			// and a method with that name and arity exists. So map.size() calls Map.size unless a
			// "size" key holds a function. Context and toolkit targets always call the property.
			if (fn instanceof NativeFunction || !(t instanceof Map) || findMethod(t.getClass(), name, args.length) == null) {
				return call(ctx, fn, args);
			}
		}
		if (t == null) {
			throw new Fault("cannot call " + name + "() of null");
		}
		Method m = findMethod(t.getClass(), name, args.length);
		if (m == null) {
			Object fn = getMember(t, name);
			return call(ctx, fn, args);
		}
		Class<?>[] types = m.getParameterTypes();
		Object[] a = new Object[args.length];
		for (int i = 0; i < a.length; i++) {
			a[i] = coerce(args[i], types[i]);
		}
		return invoke(m, t, a);
	}

	/**
	 * Narrows numbers to the int, long, double or char a parameter needs, so 2.7 passed to an int
	 * becomes 2. It turns a one-character String into a char and renders non-text values with str
	 * for String or CharSequence parameters.
	 */
	private static Object coerce(Object v, Class<?> type) {
		if (v instanceof Number) {
			Number n = (Number) v;
			if (type == int.class || type == Integer.class) {
				return n.intValue();
			}
			if (type == long.class || type == Long.class) {
				return n.longValue();
			}
			if (type == double.class || type == Double.class) {
				return n.doubleValue();
			}
			if (type == char.class) {
				return (char) n.intValue();
			}
		}
		if (v instanceof String && (type == char.class || type == Character.class) && ((String) v).length() == 1) {
			return ((String) v).charAt(0);
		}
		if (v != null && (type == String.class || type == CharSequence.class) && !(v instanceof CharSequence)) {
			return str(v);
		}
		return v;
	}

	/**
	 * Among public instance methods with the wanted name and parameter count, a later one whose
	 * first parameter is String replaces the earlier pick. So append(String) wins over
	 * append(Object).
	 */
	private static Method findMethod(Class<?> cls, String name, int argc) {
		Method best = null;
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == argc && !Modifier.isStatic(m.getModifiers())) {
				if (best == null || m.getParameterTypes().length > 0 && m.getParameterTypes()[0] == String.class) {
					best = m;
				}
			}
		}
		// When the declaring class is not public, the same signature is looked up on interfaces of
		// that class and its superclasses. The pick is made accessible so the reflective call is
		// not refused.
		if (best != null && !Modifier.isPublic(best.getDeclaringClass().getModifiers())) {
			Method pub = publicMethod(best.getDeclaringClass(), best);
			best = pub != null ? pub : best;
			best.setAccessible(true);
		}
		return best;
	}

	private static Method publicMethod(Class<?> cls, Method m) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Class<?> i : c.getInterfaces()) {
				try {
					return i.getMethod(m.getName(), m.getParameterTypes());
				} catch (NoSuchMethodException e) {
					// next
				}
			}
		}
		return null;
	}

	/**
	 * Unwraps InvocationTargetException so scripts see the Java method's own runtime exception or
	 * error. Checked causes are wrapped in IllegalStateException.
	 */
	private static Object invoke(Method m, Object t, Object[] a) {
		try {
			return m.invoke(t, a);
		} catch (InvocationTargetException e) {
			Throwable c = e.getCause();
			if (c instanceof RuntimeException) {
				throw (RuntimeException) c;
			}
			if (c instanceof Error) {
				throw (Error) c;
			}
			throw new IllegalStateException(c.getMessage(), c);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new Fault("cannot call " + m.getName() + " of " + t.getClass().getName() + ": " + e.getMessage(), e);
		}
	}
}
