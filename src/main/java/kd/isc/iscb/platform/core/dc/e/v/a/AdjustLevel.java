/*
 * Adds or removes one level of array nesting in a value. The aggr "level(+)" adds a level, and any
 * other aggr removes one. For "level(+)" a scalar is wrapped in a one-element array; otherwise it
 * is returned unchanged.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.ArrayList;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;

/**
 * 调整数据结果的层级
 */
public class AdjustLevel implements Aggregation {

    private String aggr;

    public AdjustLevel(String aggr) {
        this.aggr = aggr;
    }

    @Override
    public Object calc(Object value, Map<String, Object> src) {
        if (value == null) {
            return null;
        }
        if (value instanceof Object[]) {
            return adjust((Object[]) value);
        } else {
            if ("level(+)".equals(aggr)) {
                return new Object[] { value };
            }
            return value;
        }
    }

    private Object adjust(Object[] value) {
        int level = calcLevel(value);
        if ("level(+)".equals(aggr)) {
            return extendLevel(value, level + 1);
        } else {
            return reduceLevel(value, level - 1);
        }
    }

    /**
     * Depth is measured along first elements only, so [[1,2],[3]] is level 2 and an empty array is
     * level 1. Every other element is assumed to have the same depth.
     */
    private int calcLevel(Object[] value) {
        int level = 1;
        while (value.length > 0 && value[0] instanceof Object[]) {
            value = (Object[]) value[0];
            level += 1;
        }
        return level;
    }

    /**
     * Recurses down to the innermost arrays and wraps each of their elements. Example: [1,2]
     * becomes [[1],[2]], and [[1,2],[3]] becomes [[[1],[2]],[[3]]].
     */
    private Object extendLevel(Object[] value, int targetLevel) {
        if (--targetLevel > 1) {
            Object[] list = new Object[value.length];
            for (int i = 0; i < value.length; i++) {
                list[i] = extendLevel((Object[]) value[i], targetLevel);
            }
            return list;
        } else {
            Object[] list = new Object[value.length];
            for (int i = 0; i < value.length; i++) {
                list[i] = new Object[] { value[i] };
            }
            return list;
        }
    }

    /**
     * A flat or empty array is returned unchanged. Example: [[1,2],[3]], at level 2, joins its
     * children into [1,2,3]. A level-3 array likewise joins its outer level, so [[[1],[2]],[[3]]]
     * becomes [[1],[2],[3]].
     */
    private Object reduceLevel(Object[] value, int targetLevel) {
        if (value.length == 0) {
            return value;
        }
        if (!(value[0] instanceof Object[])) {
            return value;
        }
        if (--targetLevel > 1) { // 只能减一层级
            Object[] list = new Object[value.length];
            for (int i = 0; i < value.length; i++) {
                list[i] = reduceLevel((Object[]) value[i], targetLevel);
            }
            return list;
        } else {
            ArrayList<Object> list = new ArrayList<Object>(value.length);
            for (Object e : value) {
                for (Object v : (Object[]) e) {
                    list.add(v);
                }
            }
            return list.toArray();
        }
    }

    @Override
    public RunAt runAt() {
        return RunAt.AFTER_VALUE_CONVERT;
    }

}
