/*
 * Job that runs SyncBaseDataTask.doAutoMapping for one isc_value_conver_rule record and reports
 * progress from the ProgressCache it hands to that call. The rule id serves as both param and
 * owner id, which lets MapDataJobFactory rebuild the job from its stored title and param.
 */
package kd.isc.iscb.platform.core.syndata;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 值转换规则的自动映射任务.
 */
public class MapDataJob implements Job {
	public static final JobFactory FACTORY = new MapDataJobFactory();

	private final long id;
	private final String title;
	/**
	 * Starts at 0/0; only the mapping call holds a reference, so progress reads zero until it
	 * updates the cache.
	 */
	private final ProgressCache progressCache = new ProgressCache(0, 0);

	public MapDataJob(long valueConvRuleId, String title) {
		this.id = valueConvRuleId;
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
		// The rule is reloaded by id on each run.
		SyncBaseDataTask.doAutoMapping(BusinessDataServiceHelper.loadSingle(id, "isc_value_conver_rule"), progressCache);
	}

	@Override
	public long getOwnerId() {
		return id;
	}

	@Override
	public String refreshProgress() {
		return progressCache.getCompleted() + "/" + progressCache.getTotal();
	}

	@Override
	public Progress getRealtimeProgress() {
		return new Progress(progressCache.getTotal(), progressCache.getCompleted(),
				"共：" + progressCache.getTotal() + "条，已匹配：" + progressCache.getCompleted() + "条。");
	}

	@Override
	public String getJobSummary() {
		return "自动映射完成，共 " + progressCache.getTotal() + " 条。";
	}
}
