/*
 * Aggregation that replaces each value with IDUtil.newMd5I64 of it at the AFTER_VALUE_CONVERT
 * stage, and ignores the source map.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.connector.s.IDUtil;

public class ToMd5I64 implements Aggregation {


    @Override
    public Object calc(Object value, Map<String, Object> src) {
        return IDUtil.newMd5I64(value);
    }

    @Override
    public RunAt runAt() {
        return RunAt.AFTER_VALUE_CONVERT;
    }

}
