/*
 * One loader per account is kept in a static map and runs as a DaemonTask on ScheduleManager.
 * wakeUp records the earliest requested poll and schedules the loader for it. run drops stale
 * wake-ups, lets only one poll run at a time, and schedules the next run from poll's result. Each
 * poll resets interrupted jobs at most once a minute, marks due rows READY and dispatches them
 * through JobEngine, and widens the polling interval only when nothing was loaded and the account
 * is not busy.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 账套的任务加载器: 轮询 t_isc_job_inst 中到期的任务并在本机执行.
 * 被 JobEngine.notify 唤醒, 否则以 MIN_POLLING_INTERVAL 到 MAX_POLLING_INTERVAL 之间递增的间隔轮询.
 */
final class JobLoader implements DaemonTask, Const {

	private static final int BATCH_SIZE = 100;
	private static final long REDISPATCH_INTERVAL = 60000; // 本机已分派的任务在此时间内不再分派
	private static final long RESET_INTERVAL = 60000; // 重置中断任务的间隔
	private static final String WAITING_STATES = "fstate IN('CREATED','WAITING','READY')";

	private static final Map<String, JobLoader> loaders = new ConcurrentHashMap<String, JobLoader>();

	static JobLoader get() {
		RequestContext ctx = RequestContext.get();
		String accountId = ctx.getAccountId();
		JobLoader loader = loaders.get(accountId);
		if (loader == null) {
			// putIfAbsent followed by get makes concurrent callers end up with the same loader
			// even if several build one.
			loaders.putIfAbsent(accountId, new JobLoader(ContextUtil.createRequestContext(accountId, ctx.getTenantId())));
			loader = loaders.get(accountId);
		}
		return loader;
	}

	/**
	 * 任务已被重置为 READY (JobState.resetReady), 在本机延时执行
	 */
	static void reschedule(long jobId, Job job, int seconds) {
		// Runs the restored job on this node after the delay, without waiting for a table poll.
		ScheduleManager.submit(JobEngine.newProxy(jobId, job), seconds);
	}

	/**
	 * Unique daemon task ID for each loader.
	 */
	private final String id = UUID.randomUUID().toString();
	private final RequestContext ctx;
	/**
	 * Job ID to the time it was dispatched from this node. Entries older than REDISPATCH_INTERVAL
	 * are dropped at each poll, so a job is dispatched from here again only after a minute.
	 */
	private final Map<Long, Long> dispatched = new ConcurrentHashMap<Long, Long>();
	/**
	 * Earliest requested poll time; Long.MAX_VALUE means no poll is pending.
	 */
	private long nextTime = Long.MAX_VALUE;
	/**
	 * Current wait in seconds, doubled on idle polls up to MAX_POLLING_INTERVAL.
	 */
	private int interval = MIN_POLLING_INTERVAL;
	/**
	 * True while poll runs; read and written under this loader's lock.
	 */
	private boolean polling;
	/**
	 * Starts at 0, so the first poll always resets interrupted jobs.
	 */
	private long lastReset;

	private JobLoader(RequestContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public String getId() {
		return this.id;
	}

	/**
	 * 要求在指定时间前轮询一次
	 */
	synchronized void wakeUp(long time) {
		// Only an earlier time schedules a new run; a later request is dropped because the pending
		// poll comes first.
		if (time < this.nextTime) {
			this.nextTime = time;
			ScheduleManager.submit(this, this.ctx, time - TIME_UP_FRONT);
		}
	}

	@Override
	public void run() {
		long now = System.currentTimeMillis();
		synchronized (this) {
			// Every wakeUp leaves a scheduled run. A run that arrives before the current nextTime,
			// minus the TIME_UP_FRONT slack, is left over from an older schedule.
			if (now + TIME_UP_FRONT < this.nextTime) {
				return; // 已被提前的唤醒取代
			}
			this.nextTime = Long.MAX_VALUE;
			// If a poll is still running, retry in a second instead of running two polls at once.
			if (this.polling) {
				wakeUp(now + 1000);
				return;
			}
			this.polling = true;
		}
		// Fallback for when poll throws, so the loader keeps polling at the current interval.
		long next = now + this.interval * 1000L;
		try {
			next = poll(now);
		} catch (Throwable e) {
			logger.warn("isc_job_loader_failed", e);
		} finally {
			synchronized (this) {
				// polling is cleared and the next wake-up is set under the lock, whatever poll
				// did.
				this.polling = false;
				wakeUp(next);
			}
		}
	}

	private long poll(long now) {
		if (now - this.lastReset > RESET_INTERVAL) {
			this.lastReset = now;
			JobState.resetInterruptedJobs();
		}
		for (Iterator<Long> it = this.dispatched.values().iterator(); it.hasNext();) {
			if (it.next() < now - REDISPATCH_INTERVAL) {
				it.remove();
			}
		}
		int count = 0;
		// When the account is busy no rows are loaded, yet the interval drops to its minimum so
		// loading resumes soon.
		boolean busy = TaskManager.getBusyAccounts().contains(this.ctx.getAccountId());
		if (!busy) {
			count = loadDueJobs(now);
		}
		if (busy || count > 0) {
			this.interval = MIN_POLLING_INTERVAL;
		} else {
			// Each idle poll doubles the wait: MIN_POLLING_INTERVAL m gives m*2, m*4 and so on,
			// capped at MAX_POLLING_INTERVAL.
			this.interval = Math.min(this.interval * 2, MAX_POLLING_INTERVAL);
		}
		long next = now + this.interval * 1000L;
		Timestamp first = getFirstScheduledTime(now);
		// The next poll is the earlier of the backoff time and the first future scheduled row, so
		// a job due sooner than the backoff is not delayed.
		return first != null && first.getTime() < next ? first.getTime() : next;
	}

	private int loadDueJobs(long now) {
		// Rows due up to TIME_UP_FRONT ahead are read oldest first. At most BATCH_SIZE are
		// dispatched per poll, and skipped rows do not count toward the batch.
		String sql = "SELECT fid,ftype,ftitle,fparam,fparam_tag,fscheduled_time FROM t_isc_job_inst WHERE " + WAITING_STATES
				+ " AND fscheduled_time<=? ORDER BY fscheduled_time";
		int count = 0;
		Connection cn = TX.getConnection("ISCB", true);
		try {
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql,
					Collections.<Object>singletonList(new Timestamp(now + TIME_UP_FRONT)),
					Collections.singletonList(Types.TIMESTAMP));
			try {
				DataRow row;
				while (count < BATCH_SIZE && (row = reader.read()) != null) {
					if (dispatch(row, now)) {
						count++;
					}
				}
			} finally {
				DbUtil.close(reader);
			}
		} finally {
			DbUtil.close(cn, false);
		}
		return count;
	}

	private boolean dispatch(DataRow row, long now) {
		long jobId = D.l(row.get("fid"));
		// Rows this node dispatched within the last minute are skipped, as are jobs already queued
		// in either local task manager.
		if (this.dispatched.containsKey(jobId)) {
			return false;
		}
		String taskId = AbstractJobProxy.taskId(jobId);
		if (TaskManager.tasksBefore(taskId) >= 0 || LightTaskManager.tasksBefore(taskId) >= 0) {
			return false; // 已在本机排队
		}
		Job job;
		try {
			// fparam_tag holds the full text of long parameters, so it wins over the trimmed
			// fparam when not empty.
			String param = D.s(row.get("fparam_tag"));
			if (StringUtil.isEmpty(param)) {
				param = D.s(row.get("fparam"));
			}
			job = JobEngine.getFactory(D.s(row.get("ftype"))).restore(D.s(row.get("ftitle")), param);
		} catch (Throwable e) {
			// A row whose type has no factory, or whose restore throws, is marked failed and not
			// counted.
			JobState.setFailed(jobId, e);
			return false;
		}
		// If setReady returns false the row is left alone and not counted.
		if (!JobState.setReady(jobId, true)) {
			return false;
		}
		this.dispatched.put(jobId, now);
		// The row's scheduled time is passed on, so jobs read up to TIME_UP_FRONT early still wait
		// for it.
		JobEngine.dispatch(jobId, job, D.t(row.get("fscheduled_time")).getTime());
		return true;
	}

	private Timestamp getFirstScheduledTime(long now) {
		// Earliest scheduled time strictly after the loading window, or null when no waiting row
		// lies beyond it; used to cap the next wait.
		String sql = "SELECT MIN(fscheduled_time) FROM t_isc_job_inst WHERE " + WAITING_STATES + " AND fscheduled_time>?";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			Object t = DbUtil.executeScalar(cn, sql, Collections.<Object>singletonList(new Timestamp(now + TIME_UP_FRONT)),
					Collections.singletonList(Types.TIMESTAMP));
			return t == null ? null : D.t(t);
		} finally {
			DbUtil.close(cn, false);
		}
	}

	private static Log logger = LogFactory.getLog(JobLoader.class);
}
