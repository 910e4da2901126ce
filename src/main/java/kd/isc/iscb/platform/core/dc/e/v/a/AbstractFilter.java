/*
 * Base for aggregations that filter assigned values by a sibling comparison field in the same
 * source record. The constructor parses the comparison field and its accepted values. calc fetches
 * the comparison values along the matching path and walks both structures in parallel. Subclasses
 * decide each element through filter(Object, Object), with isExpected available for the match
 * test. Filtering runs before value conversion, so comparisons see raw source values.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.platform.core.dc.e.v.PropertyEvaluator;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.misc.StringUtil;

/**
 * 按比较条件字段的值过滤赋值字段值
 */
public abstract class AbstractFilter implements Aggregation {

    private String field;
    private String[] expected;
    private String[] path;

    /**
     * Parsing drops the first and last characters of aggr and splits at the first '='. Example:
     * "(type={A,B})" gives field "type" and expected {"A","B"}, and "(type=A)" gives {"A"}. Braced
     * items are not trimmed, so "{A, B}" expects " B".
     */
    protected AbstractFilter(String property, String aggr) {
        int i = aggr.indexOf('=');
        field = aggr.substring(1, i).trim();
        String s = aggr.substring(i + 1, aggr.length() - 1).trim();
        if (s.startsWith("{") && s.endsWith("}")) {
            expected = s.substring(1, s.length() - 1).split(",");
        } else {
            expected = new String[] { s };
        }
        path = property.split("\\.");
        // The comparison path is the assigned property's path with its last segment replaced. For
        // example, "entry.qty" with field "type" becomes "entry.type".
        path[path.length - 1] = field;
    }

    @Override
    public final Object calc(Object value, Map<String, Object> src) {
        if (value == null) {
            return null;
        }
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            // The cast requires the comparison path to yield an array whenever the assigned value
            // is one.
            Object[] candidates = (Object[]) PropertyEvaluator.getValue(src, path); // 不需要查询数据库，取值是快速的
            return scan(values, candidates);
        }
        // A scalar value reaches filter(Object, Object), whose base version throws, so header
        // fields work only in subclasses that override it.
        Object candidate = PropertyEvaluator.getValue(src, path);
        return filter(value, candidate);
    }

    /**
     * Both arrays must have equal length. Flat or empty arrays are filtered element by element,
     * while nested arrays are paired and scanned recursively.
     */
    private Object scan(Object[] values, Object[] candidates) {
        if (values == null || candidates == null) {
            return null;
        }
        if (values.length != candidates.length) {
            throw new IscBizException("比较条件(" + field + ")值与赋值字段值个数不一致。赋值字段值："
                    + Json.toString(values) + "；比较条件值：" + Json.toString(candidates));
        }
        if (values.length == 0) {
            return filter(values, candidates);
        }
        if (!(values[0] instanceof Object[])) {
            return filter(values, candidates);
        }
        Object[] result = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = scan((Object[]) values[i], (Object[]) candidates[i]);
        }
        return result;
    }

    protected final boolean isExpected(Object candidate) {
        // The comparison uses the candidate's string form.
        String s = D.s(candidate);
        for (String e : expected) {
            if (StringUtil.equals(s, e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overwrites each element of values in place with its filtered result and returns the same
     * array.
     */
    protected Object filter(Object[] values, Object[] candidates) {
        for (int i = 0; i < candidates.length; i++) {
            values[i] = filter(values[i], candidates[i]);
        }
        return values;
    }

    @Override
    public final RunAt runAt() {
        return RunAt.BEFORE_VALUE_CONVERT;
    }

    protected Object filter(Object value, Object candidate) {
        throw new UnsupportedOperationException("不能用于表头取值。");
    }
}
