/*
 * Averages the numbers in a flat array after value conversion, summing every element as a
 * BigDecimal via D.n.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.math.BigDecimal;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.dt.D;

/**
 * 计算一维数组的平均值，空数组返回 null
 */
public class Avg implements Aggregation {

    @Override
    public Object calc(Object value, Map<String, Object> src) {
        Object[] list = (Object[]) value;
        if (list.length == 0) {
            return null;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (Object v : list) {
            total = total.add(D.n(v));
        }
        // A single element returns the BigDecimal sum itself. Larger arrays return a double
        // quotient, so {1,2} gives 1.5.
        if (list.length == 1) {
            return total;
        }
        return total.doubleValue() / list.length;
    }

    @Override
    public RunAt runAt() {
        return RunAt.AFTER_VALUE_CONVERT;
    }

}
