/*
 * Tags a source record with a timestamp status by comparing its timestamp field with the stored
 * log entry. A NOT_CHANGED record is also marked with #_IGNORE_TAG.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.constant.TimestampStatus;
import kd.isc.iscb.platform.core.dc.e.DataCopyTsLog;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.util.dt.D;

public class TimeStampDataDecorator implements SourceDataDecorator {

    @Override
    public void decorate(Map<String, Object> data, DataCopyProvider param) {
        DynamicObject tsLog = DataCopyTsLog.queryTsLog(param, data);
        TimestampStatus status = calcStatus(tsLog, data, param);
        data.put("#_TS_STATUS", status);
        if (TimestampStatus.NOT_CHANGED == status) {
            data.put("#_IGNORE_TAG", Boolean.TRUE);
        }
    }

    /**
     * With no log the result is NOT_FOUND. A log timestamp that differs from the source timestamp
     * (a null source included) gives CHANGED, as does a null log timestamp with a non-null source.
     * Equal timestamps, or both null, defer to getStatusWhenTsEqual. For example, log "100" and
     * source "100" is decided there, while log "100" and source "101" gives CHANGED.
     */
    public static TimestampStatus calcStatus(DynamicObject tsLog, Map<String, Object> src, DataCopyProvider param) {
        if (tsLog == null) {
            return TimestampStatus.NOT_FOUND;
        }
        String tsLogTsStr = D.s(tsLog.get("timestamp"));
        String srcTs = D.s(src.get(param.getSourceTsField()));
        if (tsLogTsStr != null) {
            //here we just compare the old value with new source timestamp
            return handleLogTsNotNull(tsLog, param, tsLogTsStr, srcTs);
        } else {
            return handleLogTsNull(tsLog, param, srcTs);
        }
    }

    private static TimestampStatus handleLogTsNull(DynamicObject tsLog, DataCopyProvider param, String srcTs) {
        if (srcTs == null) {
            return getStatusWhenTsEqual(tsLog, param);
        }
        return TimestampStatus.CHANGED;
    }

    private static TimestampStatus handleLogTsNotNull(DynamicObject tsLog, DataCopyProvider param, String tsLogTsStr, String srcTs) {
        if (!tsLogTsStr.equals(srcTs)) {
            return TimestampStatus.CHANGED;
        } else {
            return getStatusWhenTsEqual(tsLog, param);
        }
    }

    /**
     * An unchanged record whose log task_id equals the current execution id was already handled in
     * this run, which gives EVER_HANDLED. Otherwise, including a null execution id, the result is
     * NOT_CHANGED.
     */
    private static TimestampStatus getStatusWhenTsEqual(DynamicObject tsLog, DataCopyProvider param) {
        String executionId = param.getExecutionId();
        if (executionId != null && executionId.equals(D.s(tsLog.get("task_id")))) {
            return TimestampStatus.EVER_HANDLED;
        }
        return TimestampStatus.NOT_CHANGED;
    }

}
