/*
 * Holds counters written by a running task and read by progress queries; each accessor is
 * synchronized on the instance.
 */
package kd.isc.iscb.platform.core.syndata;

/**
 * 同步任务的进度 (总数, 已完成数) 及错误, 供任务进度查询读取.
 */
public class ProgressCache {
	private long total;
	private long completed;
	private Throwable err;

	public ProgressCache(int total, int completed) {
		this.total = total;
		this.completed = completed;
	}

	/**
	 * Replaces both counters in one locked step, though separate getTotal and getCompleted calls
	 * can still straddle a refresh.
	 */
	public synchronized void refresh(int total, int completed) {
		this.total = total;
		this.completed = completed;
	}

	public synchronized long getTotal() {
		return total;
	}

	public synchronized long getCompleted() {
		return completed;
	}

	public synchronized void setErr(Throwable err) {
		this.err = err;
	}
}
