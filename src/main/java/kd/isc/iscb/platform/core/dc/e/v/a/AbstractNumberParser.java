/*
 * Converts source values into numbers after value conversion, and leaves the final numeric type to
 * subclasses through cast. An Object[] is converted element by element, in place and one level
 * deep, and null stays null.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Date;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.util.Numeric;

/**
 * 数值解析函数
 */
public abstract class AbstractNumberParser implements Aggregation {

    @Override
    public Object calc(Object value, Map<String, Object> src) {
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            for (int i = 0; i < values.length; i++) {
                values[i] = parseNumber(values[i]);
            }
        } else {
            value = parseNumber(value);
        }
        return value;
    }

    private Object parseNumber(Object value) {
        if (value == null) {
            return null;
        }
        // A Date becomes its epoch milliseconds. Any other value goes through its string form with
        // commas removed, so "1,234.5" parses as 1234.5.
        if (value instanceof Number) {
            return cast((Number) value);
        }
        if (value instanceof Date) {
            return cast(((Date) value).getTime());
        }
        String s = D.s(value);
        if (s == null) {
            return null;
        }
        if (s.indexOf(',') >= 0) {
            s = s.replaceAll(",", "");
        }
        Number n = Numeric.parse(s);
        return cast(n);
    }

    @Override
    public final RunAt runAt() {
        return RunAt.AFTER_VALUE_CONVERT;
    }

    protected abstract Number cast(Number number);

}
