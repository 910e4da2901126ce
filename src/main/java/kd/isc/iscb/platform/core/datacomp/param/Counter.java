/*
 * Holds the running totals of one comparison: compared rows split into success and failed, target
 * rows missing, not updated or different, source duplicates, and compensation totals. The
 * increment methods are synchronized on the counter, so batches added from several threads sum
 * correctly. DataCompThread reads these values to build progress text and summaries.
 */
package kd.isc.iscb.platform.core.datacomp.param;

public class Counter {
    /**
     * Expected row count. It can be set up front with setTotal_count, and adjustTotalCount raises
     * it when success plus failed exceeds it.
     */
    private int total_count = 0;
    private int success_count = 0;
    private int failed_count = 0;
    private long start_time = 0;
    private int not_update_count = 0;
    private int not_exist_count = 0;
    private int not_same_count = 0;// 不同的数据量，顾名思义
    private int src_duplicate_count = 0;// 数据重复数
    private int syn_total_count = 0;// 补偿总数
    private int syn_suc_count = 0;// 补偿成功总数
    private int syn_err_count = 0;// 补偿失败总数

    public void setSyn_total_count(int syn_total_count) {
        this.syn_total_count = syn_total_count;
    }

    public int getSyn_total_count() {
        return syn_total_count;
    }

    public int getSyn_suc_count() {
        return syn_suc_count;
    }

    public int getSyn_err_count() {
        return syn_err_count;
    }

    public synchronized void incSyn_suc_count(int batch) {
        syn_suc_count += batch;
    }

    public synchronized void incSyn_err_count(int batch) {
        syn_err_count += batch;
    }

    public synchronized void incDuplicateCount(int batch) {
        src_duplicate_count += batch;
    }

    public synchronized int getSrc_Duplicate_Count() {
        return src_duplicate_count;
    }

    public synchronized int getNot_same_count() {
        return not_same_count;
    }

    /**
     * Keeps total_count at least success_count + failed_count and never lowers it. For example,
     * with a total of 10 and 8 successes, adding 5 failures gives 13, so the total becomes 13.
     */
    private synchronized void adjustTotalCount() {
        int total = success_count + failed_count;
        total_count = Math.max(total_count, total);
    }

    public synchronized void incFailedCount(int batch) {
        this.failed_count += batch;
        adjustTotalCount();
    }

    public synchronized void incSuccessCount(int batch) {
        this.success_count += batch;
        adjustTotalCount();
    }

    public synchronized void incNotUpdateCount(int batch) {
        this.not_update_count += batch;
    }

    public synchronized void incNotExistCount(int batch) {
        this.not_exist_count += batch;
    }

    public synchronized void incNotSameCount(int batch) {
        this.not_same_count += batch;
    }

    public synchronized int getTotal_count() {
        return total_count;
    }

    public synchronized int getSuccess_count() {
        return success_count;
    }

    public synchronized int getFailed_count() {
        return failed_count;
    }

    public synchronized long getStart_time() {
        return start_time;
    }

    public synchronized void setStart_time(long start_time) {
        this.start_time = start_time;
    }


    public synchronized void setTotal_count(int total_count) {
        this.total_count = total_count;

    }

    public synchronized int getNot_exist_count() {
        return not_exist_count;
    }

    public synchronized int getNot_update_count() {
        return not_update_count;
    }

    public synchronized long getStartTime() {
        return 0;
    }

}
