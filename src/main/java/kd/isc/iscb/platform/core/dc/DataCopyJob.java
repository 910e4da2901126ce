/*
 * Wraps one data-integration execution record as a job for the job engine. FACTORY rebuilds a job
 * from the JSON that getParam writes, using the same five keys. run() creates a pusher or a copy
 * thread according to the light flag and runs it on the calling thread. The progress and summary
 * methods read that thread's counter from other threads, and they report placeholders until run()
 * has created the thread.
 */
package kd.isc.iscb.platform.core.dc;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Json;

/**
 * 在作业引擎中执行一条数据集成执行记录。
 */
public class DataCopyJob implements Job {

	public static final JobFactory FACTORY = new JobFactory() {
		@Override
		public String getType() {
			return "DATA_COPY_JOB";
		}

		@SuppressWarnings("unchecked")
		@Override
		public Job restore(String title, String param) {
			// The keys read here must stay the same as the keys written in getParam, or a restored
			// job loses its settings.
			Map<String, Object> map = (Map<String, Object>) Json.toObject(param);
			return new DataCopyJob(D.s(map.get("number")), D.x(map.get("light")), D.l(map.get("id")), D.x(map.get("first")),
					D.l(map.get("job_mutex")));
		}

		@Override
		public String getOwnerEntity() {
			return "isc_data_copy_execution";
		}
	};

	private final String number;
	private final boolean light;
	private final long executionId;
	private final boolean first;
	private final long jobMutex;
	/**
	 * Volatile because run() sets it on the job thread while the progress methods read it from
	 * other threads; it stays null until run() starts.
	 */
	private volatile DataCopyThread thread;

	DataCopyJob(String number, boolean isLight, long executionId, boolean first, long jobMutex) {
		this.number = number;
		this.light = isLight;
		this.executionId = executionId;
		this.first = first;
		this.jobMutex = jobMutex;
	}

	@Override
	public String getParam() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", executionId);
		map.put("number", number);
		map.put("light", light);
		map.put("first", first);
		map.put("job_mutex", jobMutex);
		return Json.toString(map);
	}

	@Override
	public String getTitle() {
		return "数据集成：" + number;
	}

	@Override
	public boolean isLightTask() {
		return light;
	}

	@Override
	public long getMutex() {
		return jobMutex;
	}

	@Override
	public long getOwnerId() {
		return executionId;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		// A light job, meaning an execution that carries its own source data, runs as a
		// DataCopyPusher; the assignment compiles only because that type is a DataCopyThread.
		thread = light ? new DataCopyPusher(executionId, first) : new DataCopyThread(executionId, first);
		thread.run();
	}

	private Counter getCounter() {
		DataCopyThread t = thread;
		return t == null ? null : t.getCounter();
	}

	@Override
	public String refreshProgress() {
		Counter c = getCounter();
		// Done counts success, failed and ignored rows together, e.g. 5+1+2 of 20 gives "8/20".
		return c == null ? null : (c.getSuccessCount() + c.getFailedCount() + c.getIgnoredCount()) + "/" + c.getTotalCount();
	}

	@Override
	public Progress getRealtimeProgress() {
		Counter c = getCounter();
		if (c == null) {
			return new Progress(10000, 0, "数据集成准备中...");
		}
		int done = c.getSuccessCount() + c.getFailedCount() + c.getIgnoredCount();
		// When the total is not yet known (0 or less), done stands in for it with a floor of 1.
		// For example, done 0 gives Progress(1, 0) and done 37 gives Progress(37, 37), so the bar
		// never divides by zero.
		return new Progress(c.getTotalCount() <= 0 ? Math.max(done, 1) : c.getTotalCount(), done, "数据集成进行中...");
	}

	@Override
	public String getJobSummary() {
		Counter c = getCounter();
		if (c == null) {
			return "";
		}
		return "总行数：" + c.getTotalCount() + "；成功：" + c.getSuccessCount() + "；失败：" + c.getFailedCount() + "；忽略："
				+ c.getIgnoredCount() + "。";
	}
}
