/*
 * Spreads the job-mutex instances in t_isc_job_mutex_instance over the online servers of a cluster
 * and reports how many slots of each mutex this server may use. refreshAll schedules a reload on
 * this node and broadcasts mqRefresh so other nodes do the same. Each run first takes or gives up
 * distributed locks on the global instances within a per-server quota, then sets the counts for
 * LOCAL mutexes, and finally hands the counts to JobMutex.refresh. Held locks live in a static
 * per-account map keyed by instance entry id, so later runs recognize locks this process already
 * holds and release only those.
 */
package kd.isc.iscb.platform.core.job.c;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.job.JobMutex;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 根据定时任务互斥锁定义,加载相应的配置.实例上报锁的个数
 *
 */
public class JobMutexLoader implements DaemonTask {
	/**
	 * Reads tenant and account from the current request context, schedules the reload here
	 * directly, then broadcasts the same arguments to the app's nodes.
	 */
	public static void refreshAll() {
		RequestContext ctx = RequestContext.get();
		String tenantId = ctx.getTenantId();
		String accountId = ctx.getAccountId();
		mqRefresh(tenantId, accountId);
		Object[] params = new Object[] { tenantId, accountId };
		BroadcastService.broadcastMessageWithApp("iscb", JobMutexLoader.class.getName(), "mqRefresh", params);
	}

	/**
	 * The broadcast in refreshAll names this method by string, so renaming it or changing its
	 * parameters silently breaks remote refreshes.
	 */
	@SuppressWarnings("unused")
	public static void mqRefresh(String tenantId, String accountId) {
		RequestContext ctx = ContextUtil.createRequestContext(accountId, tenantId);
		// currentTimeMillis % 7 is 0..6, so the delay is 1..7; for example a time ending in 13 ms
		// gives 6 + 1 = 7, spreading the nodes' runs.
		int delay = (int) (System.currentTimeMillis() % 7) + 1;
		ScheduleManager.submit(new JobMutexLoader(), ctx, delay);
	}

	@Override
	public String getId() {
		// id is a fresh random UUID per instance, so every submitted loader is a separate task.
		return id;
	}

	@Override
	public void run() {
		// Key is the mutex fid, value the slot count granted to this server; it is rebuilt from
		// scratch on every run.
		Map<Long, Integer> counterMap = new HashMap<Long, Integer>();
		// 申请项目实例,先申请全局的,根据是否持有该全局锁 来判断该如何上报本地锁
		int releasedMutexInsCount = applyGlobalMutexInstances(counterMap);
		// 申请不持有全局锁情况下  本地锁的数量,关于本地锁有了全局锁没关系
		applyLocalMutexInstances(counterMap);
		// Releasing made those instances free for other servers, so the whole cluster is told to
		// reload and rebalance.
		if (releasedMutexInsCount > 0) {
			refreshAll();
		}
		// Counts are published only after both passes; a LOCAL mutex with the same fid as a global
		// one keeps the LOCAL value because that pass uses put.
		JobMutex.refresh(counterMap);
	}

	private void applyLocalMutexInstances(Map<Long, Integer> counterMap) {
		List<DataRow> mutexes = queryLocalMutexes();
		for (DataRow row : mutexes) {
			Long mutexId = D.l(row.get("fid"));
			// A configured value of 0 or below is raised to 1.
			int maxThreads = Math.max(1, D.i(row.get("fmax_threads")));
			counterMap.put(mutexId, maxThreads);
		}
	}
	/**
	 * 持有多少个锁
	 * 面向每个锁 尝试加锁,根据加锁结果上报其持有的数量
	 * @param counterMap key:互斥锁fid,value:当前调度器持有的锁的个数
	 * @return 本次任务中释放的锁数
	 */
	private int applyGlobalMutexInstances(Map<Long, Integer> counterMap) {
		// 配置的全部互斥锁实例
		List<DataRow> mutexInstances = queryGlobalMutexInstances();
		final String currentServerIns = TaskManager.getInstanceId();
		// Rows this server already owns sort first, ordered by fseq, and all others follow. For
		// example, an owned row with fseq 5 scores 5 and a foreign row with fseq 2 scores
		// 1000000002, so the quota is filled first with instances already held here.
		Collections.sort(mutexInstances, new Comparator<DataRow>() {
			@Override
			public int compare(DataRow rowa, DataRow rowb) {
				int a = D.i(rowa.get("fseq")) + (currentServerIns.equals(rowa.get("finstance")) ? 0 : 1000000000);
				int b = D.i(rowb.get("fseq")) + (currentServerIns.equals(rowb.get("finstance")) ? 0 : 1000000000);
				return Integer.compare(a, b);
			}
		});
		// 集群中在线的服务器个数
		int serverInstanceCount = queryInstanceCount();
		// 占用个数->做负载均衡准备 ,mutexInstances.size() = count(t_isc_job_mutex_instance)
		int maxMutexInsCount = Math.max(1, (int) Math.ceil((double)mutexInstances.size() / serverInstanceCount));
		// Counts the locks taken in this run against the quota ceil(instances / online servers),
		// at least 1. For example, 10 instances and 3 servers give ceil(3.33) = 4. With 0
		// instances the quota is 1. With an online count of 0, the double division gives Infinity,
		// and the int cast turns that into Integer.MAX_VALUE.
		int occupiedMutexInsCount = 0;
		// 释放的锁数量
		int releasedMutexInsCount = 0;
		// A failed lock attempt does not use quota, so later rows may still be taken. Once the
		// quota is reached, every remaining row is offered for release.
		for (DataRow row : mutexInstances) {
			Long mutexId = D.l(row.get("fid"));
			// Every global mutex appears in the map, with 0 when no instance is held, so JobMutex
			// sees it explicitly.
			counterMap.putIfAbsent(mutexId, 0);
			if (occupiedMutexInsCount < maxMutexInsCount) {
				// 没超就占
				occupiedMutexInsCount = tryOccupyMutexInstance(row, counterMap, mutexId, currentServerIns, occupiedMutexInsCount);
			} else {
				// 占用过多则释放
				releasedMutexInsCount = tryReleaseMutexInstance(row, currentServerIns, releasedMutexInsCount);
			}
		}
		return releasedMutexInsCount;
	}

	/**
	 * 尝试释放一个全局互斥锁实例。释放成功的话释放的互斥锁计数加一
	 *
	 */
	private int tryReleaseMutexInstance(DataRow row, String currentServerIns, int releasedMutexInsCount) {
		// 尝试释放持有的分布式锁
		if (unlock(row)) {
			// Only counts locks that were actually held in this process's map.
			releasedMutexInsCount += 1;
			// 若该实例记录为当前服务器占用，则重置数据库中的占用信息
			if (currentServerIns.equals(row.get("finstance"))) {
				setUnoccupied(row);
			}
		}
		return releasedMutexInsCount;
	}

	/**
	 * 根据执行情况，尝试占用一个全局互斥锁实例。成功的话占用的互斥锁计数加一
	 *
	 */
	private int tryOccupyMutexInstance(DataRow row, Map<Long, Integer> counterMap, Long mutexId, String currentServerIns, int occupiedMutexInsCount) {
		// 尝试加分布式锁
		if (lock(row)) {
			// lock also returns true for a lock already held, so held instances are counted again
			// each run, which the fresh counterMap requires.
			occupiedMutexInsCount += 1;
			counterMap.put(mutexId, counterMap.get(mutexId) + 1);
			// 若该实例记录的占用者不是当前服务器，则更新数据库中的占用信息
			if (!currentServerIns.equals(row.get("finstance"))) {
				setOccupied(row, currentServerIns);
			}
		}
		return occupiedMutexInsCount;
	}

	/**
	 * 释放互斥锁后，重置互斥锁实例在数据库中的占用信息
	 */
	private void setUnoccupied(DataRow row) {
		// Blank placeholders replace the instance and ip, and the times become null. The monitor's
		// timeout update (flast_modified_time < ?) therefore never matches these rows again.
		String sql = "UPDATE t_isc_job_mutex_instance SET finstance = ' ', fip = ' ', flast_modified_time= null,foccupied_time=null WHERE fentryid=?";
		List<Object> params = Collections.singletonList(row.get("fentryid"));
		List<Integer> types = Collections.singletonList(Types.BIGINT);
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, params, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 占用互斥锁后，将互斥锁实例在数据库中的占用信息更新为当前服务器
	 */
	private void setOccupied(DataRow row, String currentInstanceId) {
		String sql = "UPDATE t_isc_job_mutex_instance SET finstance = ?, fip=?, flast_modified_time=?,foccupied_time=? WHERE fentryid=?";
		// The same instant is written as both last-modified and occupied time.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String fip = NetUtil.getServerId();
		List<Object> params = Arrays.asList(currentInstanceId, fip, now, now, row.get("fentryid"));
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT);
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, params, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}
	/**
	 * 查询目前集群中在线的集群服务器数
	 */
	private int queryInstanceCount() {
		String cluster = TaskManager.getClusterId();
		String sql = "SELECT count(*) AS c FROM T_ISCB_SERVER_INSTANCE where finstance_id LIKE ? and fis_online='1'";
		// Matches instance ids ending in "@" plus the cluster id; for cluster c1 the pattern is
		// "%@c1".
		List<Object> params = Collections.singletonList("%@" + cluster);
		List<Integer> types = Collections.singletonList(Types.VARCHAR);
		Connection cn = TX.getConnection("ISCB", true);
		try {
			return D.i(DbUtil.executeScalar(cn, sql, params, types));
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * 读取配置表t_isc_job_mutex_instance所有的锁,注意这是是分布式锁
	 */
	private List<DataRow> queryGlobalMutexInstances() {
		// fseq ordering is applied again by the comparator in applyGlobalMutexInstances.
		String sql = "SELECT fentryid, fid, fseq, finstance FROM t_isc_job_mutex_instance ORDER BY fseq";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * 获取本地定义的互斥锁
	 */
	private List<DataRow> queryLocalMutexes() {
		String sql = "SELECT fid, fmax_threads FROM t_isc_job_mutex WHERE fscope = 'LOCAL'";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
		} finally {
			DbUtil.close(cn);
		}
	}

	private final String id = UUID.randomUUID().toString();

	/**
	 * A key already in the local map counts as held without asking the lock service. Otherwise a
	 * non-blocking tryLock is made, and a refused handle is closed at once instead of being kept.
	 */
	private static boolean lock(DataRow row) {
		Map<String, DLock> locks = getLockContainer();
		String key = generateKey(row);
		if (locks.containsKey(key)) {
			return true;
		}
		DLock dlock = DLock.create(key);
		if (dlock.tryLock()) {
			locks.put(key, dlock);
			return true;
		} else {
			dlock.close();
		}
		return false;
	}

	private static boolean unlock(DataRow row) {
		Map<String, DLock> locks = getLockContainer();
		String key = generateKey(row);
		// Removing before closing means a lock this process does not hold returns false, and
		// nothing is closed.
		DLock dlock = locks.remove(key);
		if (dlock == null) {
			return false;
		}
		dlock.close();
		return true;
	}

	private static String generateKey(DataRow row) {
		// The key combines the current context's account id with the instance entry id, for
		// example "isc/job/mutex/acc1/42". Callers must run under the matching RequestContext or
		// they address another account's locks.
		return "isc/job/mutex/" + RequestContext.get().getAccountId() + '/' + row.get("fentryid");
	}

	/**
	 * synchronized so two threads of the same account cannot each create a map and lose one set of
	 * locks.
	 */
	private static synchronized Map<String, DLock> getLockContainer() {
		String accountId = RequestContext.get().getAccountId();
		Map<String, DLock> locks = ALL_LOCKS.get(accountId);
		if (locks == null) {
			ALL_LOCKS.put(accountId, locks = new ConcurrentHashMap<String, DLock>());
		}
		return locks;
	}

	/**
	 * Account id maps to (lock key maps to held DLock). Entries stay until unlock or clear.
	 */
	private static final Map<String, Map<String, DLock>> ALL_LOCKS = new ConcurrentHashMap<String, Map<String, DLock>>();

	/**
	 * Drops the current account's held locks and closes each one. A failure to close one lock is
	 * logged and the rest are still closed.
	 */
	public static void clear() {
		RequestContext ctx = RequestContext.get();
		String key = ctx.getAccountId();
		Map<String, DLock> map = ALL_LOCKS.remove(key);
		if (map != null) {
			for (DLock m : map.values()) {
				try {
					m.close();
				} catch (Throwable e) {
					logger.warn("关闭分布式锁发生异常,lock=" + m, e);
				}
			}
		}
	}

	private static Log logger = LogFactory.getLog(JobMutexLoader.class);
}
