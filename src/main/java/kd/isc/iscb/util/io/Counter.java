/*
 * Collects the figures of one copy run from many threads at once. Row counts, byte counts and
 * times are atomic, so concurrent increments are not lost, while the total, start time and batch
 * size are volatile fields that are written whole and can be read from any thread.
 */
package kd.isc.iscb.util.io;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Progress of a data copy: counts of rows by outcome, the total (set when the source knows it, else the
 * sum of the counts), bytes read and loaded, times spent reading, converting and loading, the threads
 * started, the start time and the batch size in use.
 */
public class Counter {

	private final AtomicInteger success = new AtomicInteger();
	private final AtomicInteger failed = new AtomicInteger();
	private final AtomicInteger ignored = new AtomicInteger();
	private final AtomicInteger threads = new AtomicInteger();
	private final AtomicLong readBytes = new AtomicLong();
	private final AtomicLong loadBytes = new AtomicLong();
	private final AtomicLong readTime = new AtomicLong();
	private final AtomicLong convertTime = new AtomicLong();
	private final AtomicLong loadTime = new AtomicLong();
	/**
	 * -1 marks the total as unknown; any value of zero or more is reported as it stands.
	 */
	private volatile int total = -1;
	private volatile long startTime;
	private volatile int batchSize;

	public int getTotalCount() {
		int t = total;
		// Example: with no total set and 5 successes, 2 failures and 1 ignored row, this returns
		// 8; after setTotalCount(100) it returns 100 whatever the counts are.
		return t >= 0 ? t : success.get() + failed.get() + ignored.get();
	}

	/**
	 * A negative total makes getTotalCount go back to summing the counts.
	 */
	public void setTotalCount(int total) {
		this.total = total;
	}

	public int getSuccessCount() {
		return success.get();
	}

	public int getFailedCount() {
		return failed.get();
	}

	public int getIgnoredCount() {
		return ignored.get();
	}

	public void incSuccessCount(int n) {
		success.addAndGet(n);
	}

	public void incFailedCount(int n) {
		failed.addAndGet(n);
	}

	public void incIgnoredCount(int n) {
		ignored.addAndGet(n);
	}

	public long getReadBytes() {
		return readBytes.get();
	}

	public void incReadBytes(long n) {
		readBytes.addAndGet(n);
	}

	public long getLoadBytes() {
		return loadBytes.get();
	}

	public void incLoadBytes(long n) {
		loadBytes.addAndGet(n);
	}

	public long getReadTime() {
		return readTime.get();
	}

	/**
	 * The time counters add milliseconds from every caller, so totals gathered over several
	 * threads can exceed the elapsed time of the run.
	 */
	public void incReadTime(long millis) {
		readTime.addAndGet(millis);
	}

	public long getConvertTime() {
		return convertTime.get();
	}

	public void incConvertTime(long millis) {
		convertTime.addAndGet(millis);
	}

	public long getLoadTime() {
		return loadTime.get();
	}

	public void incLoadTime(long millis) {
		loadTime.addAndGet(millis);
	}

	public int getThreadCount() {
		return threads.get();
	}

	/**
	 * Counts the threads started; nothing here lowers it when one ends.
	 */
	public void incThreadCount() {
		threads.incrementAndGet();
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}
}
