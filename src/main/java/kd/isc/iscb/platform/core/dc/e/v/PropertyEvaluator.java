/*
 * Reads a value from a source record by following a dot-separated field path. Each path segment is
 * a map lookup. When a level holds a collection or array, the remaining segments are applied to
 * every element, so each list level adds one level of Object[] nesting to the result. A null
 * anywhere yields null for that branch, and any other value type aborts with an exception naming
 * the failing segment.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Collection;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 属性值表达式求值器
 */
public class PropertyEvaluator implements Evaluator {

    private String[] path;

    public PropertyEvaluator(String field) {
        path = field.split("\\.");
    }

    @Override
    public int level() {
        return path.length;
    }

    @Override
    public String toString() {
        return StringUtil.join(path, ".");
    }

    @Override
    public Object eval(DataCopyTransformer param, Map<String, Object> src, PropertyAssembler assembler) {
        return getValue(src, path);
    }

    /**
     * Example: src {"e":[{"q":1},{"q":2}]} with path {"e","q"} gives Object[]{1,2}.
     */
    public static Object getValue(Map<String, Object> src, String[] path) {
        Object value = src;
        for (int i = 0; i < path.length; i++) {
            value = get(value, path, i);
        }
        return value;
    }

    /**
     * i is the segment being applied. Collections and arrays recurse with the same i, so that
     * segment reaches each of their elements.
     */
    private static Object get(Object value, String[] path, int i) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).get(path[i]);
        } else if (value instanceof Collection) {
            Collection<?> list = (Collection<?>) value;
            Object[] values = new Object[list.size()];
            int index = -1;
            for (Object e : list) {
                index += 1;
                values[index] = get(e, path, i);
            }
            return values;
        } else if (value instanceof Object[]) {
            Object[] list = (Object[]) value;
            Object[] values = new Object[list.length];
            int index = -1;
            for (Object e : list) {
                index += 1;
                values[index] = get(e, path, i);
            }
            return values;
        }
        // The segment number shown in the message is 1-based.
        String text = "源系统提供的值不支持表达式（" + StringUtil.join(path, ".") + "{" + (i + 1) + "}）取值，源单值是："
                + Json.toString(value);
        throw new UnsupportedOperationException(text);
    }

    @Override
    public boolean runOnSource() {
        return true;
    }

}
