/*
 * Wraps a sync data run as a Job for JobEngine, keyed by the record id that serves as both its
 * parameter and its owner id. run creates a fresh ProgressCache and hands it to
 * SynDataUtil.executeSyncData. The progress and summary methods read that same cache, so they
 * report only after run has started.
 */
package kd.isc.iscb.platform.core.syndata;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class SyncDataJob implements Job {
	public static final JobFactory FACTORY = new SyncDataJobFactory();

	private long id;
	private String title;
	
	private ProgressCache progressCache;
	public SyncDataJob(long id, String title){
		this.id = id;
		this.title = title;
	}

	@Override
	public String getParam() {
		return String.valueOf(id);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		progressCache = new ProgressCache(0, 0);
		SynDataUtil.executeSyncData(id, progressCache);
	}

	@Override
	public long getOwnerId() {
		return id;
	}

	@Override
	public String refreshProgress() {
		// Shown as completed/total, for example 30/120.
		return progressCache.getCompleted() + "/" + progressCache.getTotal();
	}

	@Override
	public Progress getRealtimeProgress() {
		return new Progress(progressCache.getTotal(), progressCache.getCompleted(), "共：" + progressCache.getTotal() + "条，已同步："+progressCache.getCompleted() + "条。");
	}

	@Override
	public String getJobSummary() {
		return "同步完成，共同步 " + progressCache.getTotal() + " 条。";
	}
}
