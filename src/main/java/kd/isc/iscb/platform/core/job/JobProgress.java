/*
 * Tracks running jobs per account, one self-scheduling JobProgress instance for each account.
 * Every tick it publishes each job's realtime progress to the ISCB app cache keyed by job id.
 * Every seventh tick it also stores refreshed progress through JobState. regRunning and
 * unregRunning bracket a job's run, and the thread recorded at registration is what dumpStackTrace
 * inspects.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.connector.server.ThreadDump;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.misc.Pair;

public final class JobProgress implements DaemonTask {
	protected static final int REFRESH_INTERVAL = 7;
	private static final ReadLockFreeMap<String, JobProgress> tasks = new ReadLockFreeMap<String, JobProgress>();

	static void regRunning(long id, Job job) {
		JobProgress p = getProgress();
		p.put(id, job);
	}

	static void unregRunning(long id) {
		JobProgress p = getProgress();
		p.remove(id);
	}

	private static JobProgress getProgress() {
		String key = RequestContext.get().getAccountId();
		JobProgress progress = tasks.get(key);
		if (progress == null) {
			JobProgress tmp = new JobProgress();
			// Only the caller whose new instance is the one returned schedules it, so each account
			// gets one ticking task.
			progress = tasks.putIfAbsent(key, tmp);
			if (tmp == progress) {
				ScheduleManager.submit(progress, REFRESH_INTERVAL);
			}
		}
		return progress;
	}

	private String id = UUID.randomUUID().toString();
	/**
	 * Job id to the job and the thread that registered it.
	 */
	private Map<Long, Pair<Job, Thread>> jobs = new ConcurrentHashMap<Long, Pair<Job, Thread>>();
	private int count;

	private void put(long id, Job job) {
		this.jobs.put(id, new Pair<Job, Thread>(job, Thread.currentThread()));
	}

	private void remove(long id) {
		this.jobs.remove(id);
		// Drops the cached progress too, so getProgress returns null once the job is unregistered.
		cache.remove(getCacheKey(id));
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void run() {
		try {
			// count starts at 0, so the state refresh fires on ticks 7, 14, 21 and so on.
			boolean refreshJobState = ++this.count % REFRESH_INTERVAL == 0;
			for (Map.Entry<Long, Pair<Job, Thread>> e : this.jobs.entrySet()) {
				refreshProgress(e, refreshJobState);
			}
		} catch (Throwable e) {
			logger.warn("job_progress_failed", e);
		} finally {
			// Rescheduled with delay 1 in finally, so an exception never stops the loop.
			ScheduleManager.submit(this, 1);
		}
	}

	private void refreshProgress(Map.Entry<Long, Pair<Job, Thread>> e, boolean refreshJobState) {
		long jobId = e.getKey();
		Job job = e.getValue().getA();
		try {
			Job.Progress progress = job.getRealtimeProgress();
			if (progress != null) {
				cache.put(getCacheKey(jobId), progress.toString());
			}
			if (refreshJobState) {
				JobState.setProgress(jobId, job.refreshProgress());
			}
		} catch (Throwable err) {
			logger.warn("job_progress_failed, id=" + jobId + ", title=" + job.getTitle(), err);
		}
	}

	private static String getCacheKey(long jobId) {
		return String.valueOf(jobId);
	}

	static Job.Progress getProgress(long jobId) {
		String json = cache.get(getCacheKey(jobId), String.class);
		if (json == null) {
			return null;
		}
		return Job.Progress.restore(json);
	}

	public static boolean dumpStackTrace(long jobId) {
		// Looks only at jobs registered in this process under the current account and returns
		// false for any other id.
		Pair<Job, Thread> p = getProgress().jobs.get(jobId);
		if (p == null) {
			return false;
		}
		String stackTrace = ThreadDump.dump(p.getB());
		JobState.saveStackTrace(jobId, stackTrace);
		return true;
	}

	private static Log logger = LogFactory.getLog(JobProgress.class);
	private static final IAppCache cache = AppCache.get("ISCB");
}
