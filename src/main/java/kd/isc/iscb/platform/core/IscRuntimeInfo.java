/*
 * Keeps per-account counters of message-queue traffic, data-copy read, transfer and write steps,
 * service-flow runs and API calls, and writes them periodically as rows of isc_runtime_stat.
 * Callers get the account's instance through get(). On first creation, get() also schedules a job
 * that reschedules itself. The inc and add methods bump atomic counters, and the total and MQ
 * count methods also raise the changed flag. Each save reads and zeroes every counter in one pass,
 * so each stored row holds the increments since the previous save. Each row is tagged with hour,
 * day, week, month, quarter and year period keys and the server id.
 */
package kd.isc.iscb.platform.core;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class IscRuntimeInfo {

    /**
     * Each counter grows between saves and is read and reset to zero by its private getter during
     * saveRuntimeInfo.
     */
    private AtomicLong mq_pubished_count = new AtomicLong(0);
    private AtomicLong mq_consumed_count = new AtomicLong(0);
    private AtomicLong mq_published_bytes = new AtomicLong(0);
    private AtomicLong mq_consumed_bytes = new AtomicLong(0);
    private AtomicLong dcr_total_count = new AtomicLong(0);
    private AtomicLong dcr_failed_count = new AtomicLong(0);
    private AtomicLong dct_total_count = new AtomicLong(0);
    private AtomicLong dct_failed_count = new AtomicLong(0);
    private AtomicLong dcw_total_count = new AtomicLong(0);
    private AtomicLong dcw_failed_count = new AtomicLong(0);
    private AtomicLong sf_total_count = new AtomicLong(0);
    private AtomicLong sf_failed_count = new AtomicLong(0);
    private AtomicLong api_total_count = new AtomicLong(0);
    private AtomicLong api_failed_count = new AtomicLong(0);
    
    /**
     * Only the MQ count methods and the total-count methods set this flag; the byte and failed
     * counters never set it. Those counters alone never cause a save, and they are written with
     * the next save that a count change triggers.
     */
    private AtomicBoolean changed = new AtomicBoolean(false);
    
    public void incMqPublishedCount() {
        mq_pubished_count.incrementAndGet();
        changed.set(true);
    }

    public void incMqConsumedCount() {
        mq_consumed_count.incrementAndGet();
        changed.set(true);
    }

    public void addMqPublishedBytes(int bytes) {
        mq_published_bytes.addAndGet(bytes);
    }
    
    public void addMqConsumedBytes(int bytes) {
        mq_consumed_bytes.addAndGet(bytes);
    }
    
    public void incDataCopyReadTotalCount() {
        dcr_total_count.incrementAndGet();
        changed.set(true);
    }
    
    public void incDataCopyReadFailedCount() {
        dcr_failed_count.incrementAndGet();
    }
    
    public void incDataCopyTransferTotalCount() {
        dct_total_count.incrementAndGet();
        changed.set(true);
    }
    
    public void incDataCopyTransferFailedCount() {
        dct_failed_count.incrementAndGet();
    }
    
    public void incDataCopyWriteTotalCount() {
        dcw_total_count.incrementAndGet();
        changed.set(true);
    }
    
    public void incDataCopyWriteFailedCount() {
        dcw_failed_count.incrementAndGet();
    }
    
    public void incServiceFlowTotalCount() {
        sf_total_count.incrementAndGet();
        changed.set(true);
    }
    
    public void incServiceFlowFailedCount() {
        sf_failed_count.incrementAndGet();
    }
    
    public void incApiTotalCount() {
        api_total_count.incrementAndGet();
        changed.set(true);
    }
    
    public void incApiFailedCount() {
        api_failed_count.incrementAndGet();
    }
    
    // getter
    private boolean isChanged() {
        // Reads and clears the flag in one atomic step, so any increment after this call raises it
        // again for the next cycle.
        return changed.getAndSet(false);
    }
        
	private long getMqPubishedCount() {
        // getAndSet(0) returns the count and restarts it from zero atomically, so a concurrent
        // increment lands in either this row or the next one.
        return mq_pubished_count.getAndSet(0);
    }
    
	private long getMqConsumedCount() {
        return mq_consumed_count.getAndSet(0);
    }
    
	private long getMqPublishedBytes() {
        return mq_published_bytes.getAndSet(0);
    }

	private long getMqConsumedBytes() {
        return mq_consumed_bytes.getAndSet(0);
    }

	private long getDataCopyReadTotalCount() {
        return dcr_total_count.getAndSet(0);
    }
    
	private long getDataCopyReadFailedCount() {
        return dcr_failed_count.getAndSet(0);
    }
    
	private long getDataCopyTransferTotalCount() {
        return dct_total_count.getAndSet(0);
    }
    
	private long getDataCopyTransferFailedCount() {
        return dct_failed_count.getAndSet(0);
    }
    
	private long getDataCopyWriteTotalCount() {
        return dcw_total_count.getAndSet(0);
    }
    
	private long getDataCopyWriteFailedCount() {
        return dcw_failed_count.getAndSet(0);
    }
    
	private long getServiceFlowTotalCount() {
        return sf_total_count.getAndSet(0);
    }
    
	private long getServiceFlowFailedCount() {
        return sf_failed_count.getAndSet(0);
    }
    
	private long getApiTotalCount() {
        return api_total_count.getAndSet(0);
    }
    
	private long getApiFailedCount() {
        return api_failed_count.getAndSet(0);
    }
    
    
    // static method
    
    public static IscRuntimeInfo get() {

        // One instance is kept per account id, taken from the current request context.
        String account = RequestContext.get().getAccountId();
        IscRuntimeInfo info = cache.get(account);
        if (info == null) {
            info = cache.putIfAbsent(account, new IscRuntimeInfo());
            // The first run is scheduled with a delay of 3 * 60 = 180 in ScheduleManager's units;
            // after that the job resubmits itself.
            ScheduleManager.submit(createJob(info), 3 * 60);
        }
        return info;
    }
    
	private static LightTask createJob(final IscRuntimeInfo info)
	{
		return new LightTask() 
		{
			// The random id is fixed per job object, so each resubmission of this same object
			// keeps it.
			private String id = UUID.randomUUID().toString();
	
			public String getId() 
			{
				return id;
			}
	
			public void run() 
			{
				// Runs, and reschedules, only while the captured instance is still the one get()
				// yields; otherwise the chain ends without a resubmit.
				if (info == IscRuntimeInfo.get())
				{
					try
					{
						saveRuntimeInfo(info);
					}
					catch (Exception e)
					{
						logger.warn("保存集成云运行时统计信息失败", e);
					}
					finally 
					{
					    // Resubmits in finally so that a failed save still schedules the next run,
					    // 6 * 60 = 360 later.
					    ScheduleManager.submit(this, 6 * 60);
					}
				}
			}
		};
	}

    private static void saveRuntimeInfo(IscRuntimeInfo info) {
        // When no flagged count changed since the last save, nothing is written and no counter is
        // reset.
        if (info.isChanged()) {
	        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_runtime_stat");
	        obj.set("api_failed_count", info.getApiFailedCount());
	        obj.set("api_total_count", info.getApiTotalCount());
	        obj.set("dcr_failed_count", info.getDataCopyReadFailedCount());
	        obj.set("dcr_total_count", info.getDataCopyReadTotalCount());
	        obj.set("dct_failed_count", info.getDataCopyTransferFailedCount());
	        obj.set("dct_total_count", info.getDataCopyTransferTotalCount());
	        obj.set("dcw_failed_count", info.getDataCopyWriteFailedCount());
	        obj.set("dcw_total_count", info.getDataCopyWriteTotalCount());
	        obj.set("mq_consumed_bytes", info.getMqConsumedBytes());
	        obj.set("mq_consumed_count", info.getMqConsumedCount());
	        obj.set("mq_published_bytes", info.getMqPublishedBytes());
	        obj.set("mq_pubished_count", info.getMqPubishedCount());
	        obj.set("sf_failed_count", info.getServiceFlowFailedCount());
	        obj.set("sf_total_count", info.getServiceFlowTotalCount());
	        // A single Calendar snapshot feeds the timestamp and every period key, so the keys
	        // agree with one another.
	        Calendar date = Calendar.getInstance();
	        Timestamp now = new Timestamp(date.getTimeInMillis());
	        obj.set("created_time", now);
	        // The digit strings from the patterns yyyyMMddHH and yyyyMMdd, 10 and 8 digits long,
	        // are passed to D.i.
	        obj.set("period_hour", D.i(new SimpleDateFormat("yyyyMMddHH").format(now)));
	        obj.set("period_day", D.i(new SimpleDateFormat("yyyyMMdd").format(now)));

	        // f2 pads to two digits and is appended to the year string. MONTH is zero-based, so
	        // index 10 gives month "11" and quarter 10 / 3 + 1 = 4, written "04".
	        DecimalFormat f2 = new DecimalFormat("00");
	        int year = date.get(Calendar.YEAR);
	        obj.set("period_week", D.i(year + f2.format(date.get(Calendar.WEEK_OF_YEAR))));
	        obj.set("period_month", D.i(year + f2.format(date.get(Calendar.MONTH) + 1)));
	        obj.set("period_quarter", D.i(year + f2.format(date.get(Calendar.MONTH) / 3 + 1)));
	        obj.set("period_year", year);
	        obj.set("server", StringUtil.trim(NetUtil.getServerId(), 100));
	        Util.save(obj);
        }
    }
    
    /**
     * Drops every account's instance. Afterwards a running job no longer sees its own instance
     * from get() and stops rescheduling.
     */
    public static void clear() {
        cache.clear();
    }
    
    // static field
    private static final ReadLockFreeMap<String, IscRuntimeInfo> cache = new ReadLockFreeMap<>();
    
    private static Log logger = LogFactory.getLog(DataCopyTask.class);
}
