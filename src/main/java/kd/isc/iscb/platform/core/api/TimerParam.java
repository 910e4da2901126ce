/*
 * Immutable holder for a cron string, start and end timestamps and an interval string. The
 * constructor sets all four final fields and there are no setters, so callers read the values only
 * through the getters.
 */
package kd.isc.iscb.platform.core.api;

import java.sql.Timestamp;

public class TimerParam {

    private final String cron;

    private final Timestamp start;
    private final Timestamp end;

    private final String interval;

    public TimerParam(String cron, Timestamp start, Timestamp end, String interval) {
        this.cron = cron;
        this.start = start;
        this.end = end;
        this.interval = interval;
    }

    public String getCron() {
        return cron;
    }

    public Timestamp getStart() {
        return start;
    }

    public Timestamp getEnd() {
        return end;
    }

    public String getInterval() {
        return interval;
    }
}
