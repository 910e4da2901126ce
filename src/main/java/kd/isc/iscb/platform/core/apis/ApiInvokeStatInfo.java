/*
 * Holds the pending, not yet flushed invocation counts of one API, plus its type, number and name,
 * captured once at construction. The counters are atomic and are read-and-zeroed by the flush, so
 * increments made after a read go into the next flush.
 */
package kd.isc.iscb.platform.core.apis;

import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class ApiInvokeStatInfo {
    private AtomicLong api_invoke_count = new AtomicLong(0);
    private AtomicLong api_invoke_failed = new AtomicLong(0);
    private AtomicBoolean changed = new AtomicBoolean(false);
    private Timestamp last_invoke_time = null;
    private String api_type;
    private String api_number;
    private String api_name;

    public ApiInvokeStatInfo(DynamicObject apiObject){
        this.api_type = apiObject.getDataEntityType().getName();
        this.api_number = apiObject.getString("number");
        this.api_name = apiObject.getString("name");
    }

    public void incTotalCount(){
        api_invoke_count.incrementAndGet();
        // Only incTotalCount sets the changed flag; incFailedCount does not, so a failure alone
        // would not mark the entry for flushing.
        changed.getAndSet(true);
        last_invoke_time = new Timestamp(System.currentTimeMillis());
    }

    public long getAndResetTotalCount(){
        return api_invoke_count.getAndSet(0);
    }

    public void incFailedCount() {
        api_invoke_failed.incrementAndGet();
    }

    public long getAndResetFailedCount(){
        return api_invoke_failed.getAndSet(0);
    }

    /**
     * Reading also clears the flag, so a second call returns false until the next incTotalCount.
     */
    public boolean isChanged() {
        return changed.getAndSet(false);
    }

    public Timestamp getLastInvokeTime() {
        return last_invoke_time;
    }

    public String getApiType() {
        return api_type;
    }

    public String getApiNumber() {
        return api_number;
    }

    public String getApiName() {
        return api_name;
    }
}
