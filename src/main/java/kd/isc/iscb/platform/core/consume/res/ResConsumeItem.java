/*
 * Accumulates usage statistics for one entity: recordOnce adds a call and its elapsed
 * milliseconds, and the two counter getters return their totals while resetting them to zero, so
 * each read yields what accumulated since the previous read.
 */
package kd.isc.iscb.platform.core.consume.res;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ResConsumeItem {
	private final String entityType;
	private final String entityNummber;
	private final String res_remark;
	private AtomicLong totalTimeSpan;
	private AtomicInteger invokeTimes;

	public ResConsumeItem(String entityType, String entityNummber, String res_remark) {
		this.entityType = entityType;
		this.entityNummber = entityNummber;
		this.res_remark = res_remark;
		this.totalTimeSpan = new AtomicLong(0L);
		this.invokeTimes = new AtomicInteger(0);
	}

	/**
	 * start must come from System.currentTimeMillis(); a call begun at 1000 and recorded at 1250
	 * adds one invocation and 250 ms.
	 */
	public synchronized void recordOnce(long start) {
		this.invokeTimes.addAndGet(1);
		this.totalTimeSpan.addAndGet(System.currentTimeMillis() - start);
	}

	public String getEntityType() {
		return this.entityType;
	}

	public String getEntityNummber() {
		return this.entityNummber;
	}

	public String getResRemark() {
		return this.res_remark;
	}

	/**
	 * getAndSet clears the total, so two back-to-back reads return the sum and then 0.
	 */
	public long getTotalTimeSpan() {
		return this.totalTimeSpan.getAndSet(0L);
	}

	public long getInvokeTimes() {
		return this.invokeTimes.getAndSet(0);
	}
}
