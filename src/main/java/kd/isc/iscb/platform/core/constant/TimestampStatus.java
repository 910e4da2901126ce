/*
 * Classifies a record's timestamp against its timestamp log into four outcomes, each with a
 * readable reason for logs or messages. saveLog writes the timestamp log through DataCopyTsLog
 * only for NOT_FOUND and CHANGED. The two unchanged outcomes keep the existing log.
 */
package kd.isc.iscb.platform.core.constant;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.DataCopyTsLog;

public enum TimestampStatus {
    NOT_FOUND("时间戳日志不存在") {
        public void saveLog(DataCopyParam param, Map<String, Object> src) {
            DataCopyTsLog.saveTsLog(param, src);
        }
    },
    CHANGED("时间戳发生了改变") {
        public void saveLog(DataCopyParam param, Map<String, Object> src) {
            DataCopyTsLog.saveTsLog(param, src);
        }
    },
    /**
     * The empty body is deliberate for both unchanged cases: no new timestamp log is written.
     */
    EVER_HANDLED("时间戳未变且是当前任务同步的") {
        public void saveLog(DataCopyParam param, Map<String, Object> src) {
        }
    },
    NOT_CHANGED("时间戳未变且不是当前任务同步的") {
        public void saveLog(DataCopyParam param, Map<String, Object> src) {
        }
    };

    private final String reason;

    public abstract void saveLog(DataCopyParam param, Map<String, Object> src);

    private TimestampStatus(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return this.reason;
    }
}
