/*
 * Entry point for background jobs. Submitting writes each job row to t_isc_job_inst and, when the
 * job is due, hands a proxy to this node's task managers; later jobs are left for the account's
 * JobLoader, woken through notify. Submission, notify and isMaster first call ensureStarted, which
 * on first use per account schedules that account's daemon tasks and, once per JVM, the node-wide
 * ones. Factories are registered as jobs are inserted, or found reflectively on a miss, so stored
 * rows can be rebuilt by type name. The master per account is held in a map in this JVM, filled by
 * setMaster.
 */
package kd.isc.iscb.platform.core.job;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.apis.ApiInvokeStat;
import kd.isc.iscb.platform.core.connector.ischub.job.EventLogCleaner;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.job.c.JobMutexLoader;
import kd.isc.iscb.platform.core.job.c.JobServerCleaner;
import kd.isc.iscb.platform.core.job.c.JobServerMonitor;
import kd.isc.iscb.platform.core.job.c.JobServerState;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.task.TimerTask;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 后台任务引擎: 任务持久化在 t_isc_job_inst, 到期的任务在本机执行, 其余由各账套的 JobLoader 加载.
 */
public final class JobEngine implements Const {

	private JobEngine() {
	}

	/**
	 * 立即执行任务, 返回任务实例 ID
	 */
	public static long submit(Job job) {
		// Runs now, with creator 0, which insert resolves to the current user.
		return submitX(job, null, 0);
	}

	/**
	 * 批量提交 (可能处于调用者的事务中): 只写入任务表, 由加载器在提交后执行
	 */
	public static void submit(Job[] jobs) {
		ensureStarted();
		long now = System.currentTimeMillis();
		for (Job job : jobs) {
			insert(job, now, 0);
		}
		// Nothing is dispatched here; one wake-up about a second later lets the loader pick up the
		// whole batch once the rows are visible to it.
		notify(now + 1000);
	}

	public static long submit(Job job, Timestamp scheduledTime) {
		return submitX(job, scheduledTime, 0);
	}

	public static long submitX(Job job, Timestamp scheduledTime, long creator) {
		ensureStarted();
		long now = System.currentTimeMillis();
		// A null time means now.
		long time = scheduledTime == null ? now : scheduledTime.getTime();
		long id = insert(job, time, creator);
		// Jobs due within TIME_UP_FRONT of now are dispatched at once, and dispatch still holds
		// them until their time. Later jobs only move the loader's wake-up to their time.
		if (time <= now + TIME_UP_FRONT) {
			dispatch(id, job, time);
			// 若提交处于未提交的事务中, 上面的执行会落空, 由加载器稍后补上
			notify(now + 3000);
		} else {
			notify(time);
		}
		return id;
	}

	/**
	 * 在指定时间唤醒当前账套的任务加载器
	 */
	public static void notify(long timeMillis) {
		ensureStarted();
		// wakeUp only moves the loader's next poll earlier, never later.
		JobLoader.get().wakeUp(timeMillis);
	}

	public static JobFactory getFactory(String type) {
		// Lookups first use the factories registered by earlier inserts or scans. On a miss the
		// known job classes are scanned, and a type still missing raises IllegalArgumentException.
		JobFactory factory = factories.get(type);
		if (factory == null) {
			loadKnownFactories();
			factory = factories.get(type);
			if (factory == null) {
				throw new IllegalArgumentException("未知的后台任务类型：" + type);
			}
		}
		return factory;
	}

	public static void setMaster(String instanceId) {
		// Keyed by the current account and kept only in this JVM's map.
		masters.put(RequestContext.get().getAccountId(), instanceId);
	}

	public static boolean isMaster() {
		ensureStarted();
		String master = masters.get(RequestContext.get().getAccountId());
		// False until setMaster has run for this account on this node, or when another instance ID
		// was set.
		return master != null && master.equals(TaskManager.getInstanceId());
	}

	public static boolean existsJobWithOwnerId(long ownerId) {
		return JobState.existsJobWithOwnerId(ownerId);
	}

	public static boolean existsRunningJobWithOwnerId(long ownerId) {
		return JobState.existsRunningJobWithOwnerId(ownerId);
	}

	public static boolean dropNoRunningJobByOwnerId(long ownerId) {
		return JobState.dropNoRunningJobByOwnerId(ownerId);
	}

	/**
	 * 启动引擎: 本机守护任务及所有账套的任务加载器. 宿主在应用启动时调用, 可重复调用.
	 */
	public static void start() {
		// Each account's context is installed on this thread in turn so ensureStarted sees that
		// account. A non-null caller context is put back afterwards.
		RequestContext current = RequestContext.get();
		try {
			for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
				RequestContext ctx = ContextUtil.createRequestContext(account.getAccountId(), account.getTenantId());
				RequestContextCreator.restoreForMQ(ctx);
				ensureStarted();
			}
		} finally {
			if (current != null) {
				RequestContextCreator.restoreForMQ(current);
			}
		}
	}

	private static void ensureStarted() {
		RequestContext current = RequestContext.get();
		String accountId = current.getAccountId();
		// started.add is the once-per-account gate: a later call for the same account returns
		// here, so start and every submit can be repeated without scheduling tasks twice.
		if (!started.add(accountId)) {
			return;
		}
		// Daemon tasks get a context built from the account and tenant IDs rather than the
		// caller's context object.
		RequestContext ctx = ContextUtil.createRequestContext(accountId, current.getTenantId());
		// compareAndSet lets exactly one thread per JVM schedule the node-wide tasks, using the
		// context of whichever account gets here first.
		if (jvmStarted.compareAndSet(false, true)) {
			Functions.init(); // the script hooks (logger, cancel signal, ...) the jobs rely on, e.g. AbstractCronJob's logger
			ScheduleManager.submit(new TimerTask(), ctx, 1);
			ScheduleManager.submit(new CheckIfSystemIsBusy(), ctx, 60);
			ScheduleManager.submit(new JobNotifier(), ctx, 180);
		}
		// These tasks are scheduled again for every account that starts.
		ScheduleManager.submit(new JobServerState(), ctx, 0);
		ScheduleManager.submit(new JobServerMonitor(), ctx, 1); // 在加载器首次轮询 (5 秒) 前选出主节点
		ScheduleManager.submit(new JobServerCleaner(), ctx, 60);
		ScheduleManager.submit(new JobCleaner(), ctx, 120);
		ScheduleManager.submit(new EventLogCleaner(accountId), ctx, 60);
		JobMutexLoader.mqRefresh(current.getTenantId(), accountId);
		ApiInvokeStat.initTimerTask(); // 每5分钟把本账套的API调用计数写入 T_ISC_API_INVOKE_STAT
		IscConsumeInfo.initConsumeRecordJob(); // 每小时把本账套的资源耗时写入 t_isc_res_consume_stat
		// 加载器的首次轮询会重置中断的任务 (JobState.resetInterruptedJobs)
		JobLoader.get().wakeUp(System.currentTimeMillis() + MIN_POLLING_INTERVAL * 1000L);
	}

	private static long insert(Job job, long scheduledTime, long creator) {
		JobFactory factory = job.getFactory();
		// Registering here lets the loader restore this type by name without scanning JOB_CLASSES;
		// putIfAbsent keeps the first factory seen for a type.
		factories.putIfAbsent(factory.getType(), factory);
		long id = IDService.get().genLongId();
		String param = job.getParam();
		String paramTag = null;
		// A parameter over 127 characters is stored whole in fparam_tag and cut by StringUtil.trim
		// to 80 in fparam. The loader prefers fparam_tag when it is not empty, so a 300-character
		// parameter is restored in full.
		if (param != null && param.length() > 127) {
			paramTag = param;
			param = StringUtil.trim(param, 80);
		}
		long now = System.currentTimeMillis();
		Timestamp ts = new Timestamp(now);
		// Rows due beyond TIME_UP_FRONT start as WAITING, the others as CREATED; the loader reads
		// both states.
		String state = scheduledTime > now + TIME_UP_FRONT ? JobState.WAITING.name() : JobState.CREATED.name();
		if (creator == 0) {
			// Creator 0 means the current user.
			creator = RequestContext.get().getCurrUserId();
		}
		String sql = "INSERT INTO t_isc_job_inst (fid,ftype,ftitle,fparam,fparam_tag,fstate,fscheduled_time,fjob_owner,"
				+ "fcreator,fcreated_time,fmodified_time,fhost,fremark) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			// Thirteen values with matching JDBC types: the title is trimmed to 100 characters,
			// the host column gets this server's ID trimmed to 75, and fremark a single space.
			DbUtil.executeUpdate(cn, sql,
					Arrays.<Object>asList(id, factory.getType(), StringUtil.trim(job.getTitle(), 100), param, paramTag, state,
							new Timestamp(scheduledTime), job.getOwnerId(), creator, ts, ts,
							StringUtil.trim(NetUtil.getServerId(), 75), " "),
					Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
							Types.TIMESTAMP, Types.BIGINT, Types.BIGINT, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR,
							Types.VARCHAR));
		} finally {
			DbUtil.close(cn, true);
		}
		return id;
	}

	static AbstractJobProxy newProxy(long id, Job job) {
		String accountId = RequestContext.get().getAccountId();
		// Light jobs get a LightJobProxy and other jobs a NormalJobProxy; both carry the current
		// account ID.
		return job.isLightTask() ? new LightJobProxy(accountId, id, job) : new NormalJobProxy(accountId, id, job);
	}

	/** Runs the job here at its scheduled time, never before. */
	static void dispatch(long id, Job job, long scheduledTime) {
		AbstractJobProxy proxy = newProxy(id, job);
		// A future job waits in ScheduleManager until its time. A due job goes straight to
		// LightTaskManager or TaskManager, depending on the proxy type.
		if (scheduledTime > System.currentTimeMillis()) {
			ScheduleManager.submit(proxy, scheduledTime);
		} else if (proxy instanceof LightTask) {
			LightTaskManager.submit((LightTask) proxy);
		} else {
			TaskManager.submit(proxy);
		}
	}

	private static synchronized void loadKnownFactories() {
		// knownLoaded is set before the scan, so it runs at most once per JVM even if some classes
		// fail. The method is synchronized so concurrent misses wait for the first scan.
		if (knownLoaded) {
			return;
		}
		knownLoaded = true;
		for (String name : JOB_CLASSES) {
			try {
				for (Field f : Class.forName(PKG + name).getDeclaredFields()) {
					// Only static fields whose declared type is JobFactory or a subtype are read;
					// each value is registered under its own getType.
					if (Modifier.isStatic(f.getModifiers()) && JobFactory.class.isAssignableFrom(f.getType())) {
						f.setAccessible(true);
						JobFactory factory = (JobFactory) f.get(null);
						factories.putIfAbsent(factory.getType(), factory);
					}
				}
			} catch (Throwable e) {
				// Any failure in one class, such as a class that cannot be found or a null field,
				// is logged, and the scan goes on to the next class.
				logger.warn("isc_job_factory_not_loaded: " + name, e);
			}
		}
	}

	/**
	 * Joined with each JOB_CLASSES entry to form a class name, e.g.
	 * kd.isc.iscb.platform.core.dc.DataCopyJob.
	 */
	private static final String PKG = "kd.isc.iscb.platform.core.";

	// 声明了 JobFactory 静态字段的类, 任何节点都必须能恢复这些类型的任务
	private static final String[] JOB_CLASSES = { "sf.runtime.ProcessExecuteJob", "sf.runtime.ProcessSignalJob",
			"sf.runtime.ProcessTerminateJob", "sf.runtime.EventWaitingJob", "sf.runtime.n.TimerWaitingJobFactory",
			"startjob.FlowCronJob", "startjob.TriggerCronJob", "startjob.ApiCronJob", "log.CountFailedEventJob",
			"dc.DataCopyJob", "dc.DataCopyTaskJob", "dc.e.ExecutionLogRedoJob", "dc.f.e.ExportDataFileJob",
			"dc.f.i.ImportDataFileJob", "connector.ischub.job.IscEventJob", "syndata.SyncDataJob", "syndata.MapDataJob",
			"meta.SyncMetaJob", "datacomp.DataCompThread", "check.CheckSFBigLogsJob", "rc.job.CheckHealthJob",
			"vc.MappingResultImportJob", "imp.FileResourceParseJob", "imp.FileResourceImportJob",
			"imp.JarResourceImportJob", "solution.ResourceCenterDeployJob", "solution.SolutionResourceCompareJob",
			"solution.SolutionResourceDeployJob", "solution.SolutionResourceImportJob",
			"solution.SolutionResourceUpdateJob", "solution.UpdateCloudCnTypeJob", "solution.UpdateCloudSolutionJob",
			"solution.UpdateResourceListJob", "solution.UpdateRefResourceJob" };

	/**
	 * Set once loadKnownFactories has started its scan.
	 */
	private static volatile boolean knownLoaded;
	/**
	 * Job type to factory, shared by all accounts on this node.
	 */
	private static final Map<String, JobFactory> factories = new ConcurrentHashMap<String, JobFactory>(64);
	/**
	 * Account ID to the instance ID set as master.
	 */
	private static final Map<String, String> masters = new ConcurrentHashMap<String, String>();
	/**
	 * Accounts whose daemon tasks have been scheduled on this node.
	 */
	private static final Set<String> started = ConcurrentHashMap.newKeySet();
	/**
	 * Guards the node-wide tasks that are scheduled once per JVM.
	 */
	private static final AtomicBoolean jvmStarted = new AtomicBoolean();
	private static final Log logger = LogFactory.getLog(JobEngine.class);
}
