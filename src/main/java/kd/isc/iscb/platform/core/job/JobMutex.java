/*
 * Caps how many jobs of one mutex group run at the same time, with a separate set of groups for
 * each account taken from the RequestContext. require is asked before a job runs and either admits
 * it into runningJobs or parks it in waitingJobs. release is called when the job ends, frees its
 * slot and resubmits parked jobs in arrival order. Quotas arrive through refresh, and clear drops
 * an account's groups and resubmits everything still waiting.
 */
package kd.isc.iscb.platform.core.job;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.job.c.JobMutexLoader;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.dt.D;

/**
 * 按互斥组限制同时运行的作业数，超出配额的作业进入等待队列，有空位时重新提交。
 */
public class JobMutex {
	private long mutexId;
	private int maxThreads;
	/**
	 * Identity-keyed set of admitted proxies; its size compared with maxThreads decides admission.
	 */
	private IdentityHashMap<AbstractJobProxy, Boolean> runningJobs;
	/**
	 * Parked jobs keyed by job id in insertion order; putting an id already present replaces the
	 * proxy but keeps its original place in the queue.
	 */
	private LinkedHashMap<String, AbstractJobProxy> waitingJobs;

	private JobMutex(long id, int threads) {
		this.mutexId = id;
		this.maxThreads = Math.max(0, threads);
		this.runningJobs = new IdentityHashMap<AbstractJobProxy, Boolean>(128);
		this.waitingJobs = new LinkedHashMap<String, AbstractJobProxy>();
	}

	private synchronized boolean push(AbstractJobProxy job) {
		// A quota of zero rejects the job outright without queuing it.
		if (this.maxThreads == 0) {
			return false;
		}
		if (this.runningJobs.size() >= this.maxThreads) {
			this.waitingJobs.put(job.getId(), job);
			return false;
		}
		this.runningJobs.put(job, Boolean.TRUE);
		return true;
	}

	private synchronized void pop(AbstractJobProxy job) {
		this.runningJobs.remove(job);
		notifyWaitingJobs();
	}

	private synchronized void setMaxThreads(int maxThreads) {
		this.maxThreads = Math.max(0, maxThreads);
		notifyWaitingJobs();
	}

	private synchronized void notifyWaitingJobs() {
		if (this.maxThreads == 0) {
			// With quota zero, parked jobs are discarded rather than resubmitted.
			this.waitingJobs.clear();
		} else {
			// Resubmits at most maxThreads minus running jobs from the head of the queue, e.g.
			// quota 3 with 1 running resubmits up to 2; resubmitted jobs are not added to
			// runningJobs here.
			for (int i = this.runningJobs.size(), j = this.maxThreads; i < j; ++i) {
				if (!this.waitingJobs.isEmpty()) {
					AbstractJobProxy first = removeFirst();
					resubmit(first);
				}
			}
		}
	}

	private static void resubmit(AbstractJobProxy first) {
		if (first instanceof LightTask) {
			LightTaskManager.submit((LightTask)first);
		} else {
			TaskManager.submit(first);
		}
	}

	private synchronized AbstractJobProxy removeFirst() {
		Iterator<Map.Entry<String, AbstractJobProxy>> it = this.waitingJobs.entrySet().iterator();
		AbstractJobProxy next = it.next().getValue();
		it.remove();
		return next;
	}

	@Override
	public String toString() {
		return String.valueOf(this.mutexId);
	}

	public synchronized List<JobInfo> getRunningJobs() {
		List<JobInfo> jobs = new ArrayList<JobInfo>(this.runningJobs.size());
		for (AbstractJobProxy proxy : this.runningJobs.keySet()) {
			Job job = proxy.getJob();
			jobs.add(new JobInfo(D.l(proxy.getId()), JobState.RUNNING, job.getTitle(), job.getFactory()));
		}
		return jobs;
	}

	public static void refresh(Map<Long, Integer> mutexQuotaMap) {
		Map<Long, JobMutex> mutexMap = getOrNewMutexMap();
		refreshMutexMap(mutexQuotaMap, mutexMap);
	}

	static void release(AbstractJobProxy job) {
		if (job.getMutex() <= 0) {
			return;
		}
		Map<Long, JobMutex> mutexMap = getOrNewMutexMap();
		JobMutex mutex = mutexMap.get(job.getMutex());
		if (mutex != null) {
			mutex.pop(job);
		}
	}

	static boolean require(AbstractJobProxy job) {
		// Jobs with no mutex, a tenant whose total license count is zero, or a mutex id with no
		// configured group are all admitted without limit.
		if (job.getMutex() <= 0) {
			return true;
		}
		if (LicenseCache.getTenant().getTotalLicenseCount() == 0) {
			return true;
		}
		Map<Long, JobMutex> mutexMap = getOrLoadMutexMap();
		JobMutex mutex = mutexMap.get(job.getMutex());
		if (mutex == null) {
			return true;
		}
		return mutex.push(job);
	}

	private static void refreshMutexMap(Map<Long, Integer> mutexQuotaMap, Map<Long, JobMutex> mutexMap) {
		// Groups absent from mutexQuotaMap keep their current quota, and existing groups are
		// updated in place so their running and waiting jobs survive.
		for (Map.Entry<Long, Integer> e : mutexQuotaMap.entrySet()) {
			Long mutexId = e.getKey();
			int maxThreads = e.getValue().intValue();
			JobMutex mutex = mutexMap.get(mutexId);
			if (mutex == null) {
				mutexMap.putIfAbsent(mutexId, new JobMutex(mutexId.longValue(), maxThreads));
			} else {
				mutex.setMaxThreads(maxThreads);
			}
		}
	}

	private static Map<Long, JobMutex> getOrNewMutexMap() {
		final RequestContext ctx = RequestContext.get();
		String key = ctx.getAccountId();
		Map<Long, JobMutex> mutexMap = mutexes.get(key);
		// putIfAbsent followed by a second get makes concurrent callers share one map for the
		// account.
		if (mutexMap == null) {
			mutexes.putIfAbsent(key, new ConcurrentHashMap<Long, JobMutex>(64));
			mutexMap = mutexes.get(key);
		}
		return mutexMap;
	}

	private static Map<Long, JobMutex> getOrLoadMutexMap() {
		final RequestContext ctx = RequestContext.get();
		String key = ctx.getAccountId();
		Map<Long, JobMutex> mutexMap = mutexes.get(key);
		// When the account has no groups yet, JobMutexLoader is run and the map is read again.
		if (mutexMap == null) {
			new JobMutexLoader().run();
			mutexMap = mutexes.get(key);
		}
		return mutexMap;
	}

	public static void clear() {
		final RequestContext ctx = RequestContext.get();
		String key = ctx.getAccountId();
		// Removing the map first means later lookups for this account start from a fresh map; each
		// parked job is resubmitted.
		Map<Long, JobMutex> map = mutexes.remove(key);
		if (map != null) {
			for (JobMutex m : map.values()) {
				for (AbstractJobProxy job : m.waitingJobs.values()) {
					resubmit(job);
				}
			}
		}
	}

	private static final Map<String, Map<Long, JobMutex>> mutexes = new ConcurrentHashMap<String, Map<Long, JobMutex>>(128);
}
