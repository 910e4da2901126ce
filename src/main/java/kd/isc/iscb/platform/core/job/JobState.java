/*
 * Job lifecycle states, each saying whether it is final or still waiting to run, plus static
 * helpers that move a job row in t_isc_job_inst between states. Each write goes through executeSql
 * on its own ISCB connection, and most UPDATEs carry an fstate guard, so the boolean result tells
 * whether a row actually moved. The usual path is setReady, then setRunning to claim the job, then
 * setComplete or setFailed. resetInterruptedJobs and resetFailedJob send rows back to CREATED. The
 * owner-scoped methods delete, count or list the jobs tied to one owner id.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public enum JobState {

	/**
	 * CREATED, WAITING and READY all report waiting and not final, matching the
	 * IN('READY','CREATED','WAITING') guards used by tryCancel, setRunning and
	 * dropNoRunningJobByOwnerId.
	 */
	CREATED {
		@Override
		public boolean isFinal() {
			return false;
		}

		@Override
		public boolean isWaiting() {
			return true;
		}

	}, WAITING {
		@Override
		public boolean isFinal() {
			return false;
		}

		@Override
		public boolean isWaiting() {
			return true;
		}

	}, READY {
		@Override
		public boolean isFinal() {
			return false;
		}

		@Override
		public boolean isWaiting() {
			return true;
		}

	}, RUNNING {
		// RUNNING is the only constant that is neither waiting nor final.
		@Override
		public boolean isFinal() {
			return false;
		}

		@Override
		public boolean isWaiting() {
			return false;
		}

	}, FAILED {
		// FAILED, COMPLETE and TERMINATED are the final states; setFailed chooses between FAILED
		// and TERMINATED by exception type.
		@Override
		public boolean isFinal() {
			return true;
		}

		@Override
		public boolean isWaiting() {
			return false;
		}

	}, COMPLETE {
		@Override
		public boolean isFinal() {
			return true;
		}

		@Override
		public boolean isWaiting() {
			return false;
		}

	}, TERMINATED {
		@Override
		public boolean isFinal() {
			return true;
		}

		@Override
		public boolean isWaiting() {
			return false;
		}

	};

	/**
	 * 2*24*60*60*1000 = 172,800,000 ms, which still fits in an int; it is the oldest edge of the
	 * window in resetInterruptedJobs.
	 */
	private static final int TWO_DAY = 2 * 24 * 60 * 60 * 1000;

	private static Log logger = LogFactory.getLog(JobState.class);

	public abstract boolean isFinal();

	public abstract boolean isWaiting();

	/**
	 * Terminates only a job still in a waiting state; a RUNNING or already final job is untouched
	 * and the call returns false.
	 */
	static boolean tryCancel(long jobId) {
		String sql = "UPDATE t_isc_job_inst SET fstate='TERMINATED',fmodified_time=?,fhost=? WHERE fid=? AND fstate IN('READY','CREATED','WAITING')";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The server id is cut to 75 characters here, as everywhere fhost is written.
		String host = StringUtil.trim(NetUtil.getServerId(), 75);
		return executeSql(sql, Arrays.asList(now, host, jobId), Arrays.asList(Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT));
	}

	/**
	 * Has no fstate guard, so it overwrites any state; the message is cut to 80 characters and the
	 * full stack trace goes to fremark_tag.
	 */
	static void setFailed(long jobId, Throwable e) {
		String message = StringUtil.trim(StringUtil.getCascadeMessage(e), 80);
		String stackTrace = StringUtil.toString(e);

		Timestamp now = new Timestamp(System.currentTimeMillis());
		String host = StringUtil.trim(NetUtil.getServerId(), 75);
		String state = e instanceof TaskCancelException ? TERMINATED.name() : FAILED.name();
		String sql = "UPDATE t_isc_job_inst SET fstate=?, fremark=?,fremark_tag=? ,fmodified_time=?,fend_time=?,fhost=? WHERE fid=?";
		// If the retry also throws, that exception reaches the caller, and the log line runs only
		// after a successful retry.
		try {
			executeSql(sql, Arrays.asList(state, message, stackTrace, now, now, host, jobId),
					Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP,
							Types.VARCHAR, Types.BIGINT));
		} catch (Exception err) {
			// 更新失败时不带堆栈信息重试
			executeSql(sql, Arrays.asList(state, message, null, now, now, host, jobId),
					Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP,
							Types.VARCHAR, Types.BIGINT));
			logger.info("更新后台任务状态失败，但重试后更新成功。", err);
		}
	}

	static void saveStackTrace(long jobId, String stackTrace) {
		String sql = "UPDATE t_isc_job_inst SET fremark_tag=? WHERE fid=?";
		executeSql(sql, Arrays.asList(stackTrace, jobId), Arrays.asList(Types.VARCHAR, Types.BIGINT));
	}

	static Map<String, Object> load(long jobId) {
		String sql = "SELECT fstate, fremark, fremark_tag,fstarted_time FROM t_isc_job_inst WHERE fid=?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			return DbUtil.executeRow(cn, sql, Collections.<Object>singletonList(jobId),
					Collections.singletonList(Types.BIGINT));
		} finally {
			DbUtil.close(cn, false);
		}
	}

	/**
	 * Returns null when load yields no row for the id.
	 */
	static String loadStackTrace(long jobId) {
		Map<String, Object> data = load(jobId);
		return data == null ? null : D.s(data.get("fremark_tag"));
	}

	/**
	 * Unlike setFailed, this neither checks the current state nor writes fhost; fmodified_time and
	 * fend_time get the same instant.
	 */
	static void setComplete(long jobId, Job job) {
		String remark = getRemark(job);

		String sql = "UPDATE t_isc_job_inst SET fremark=?, fstate='COMPLETE',fmodified_time=?,fend_time=? WHERE fid=?";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		executeSql(sql, Arrays.asList(remark, now, now, jobId), Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT));
	}

	/**
	 * A null summary is stored as a single space, not null; anything else is cut to 80 characters.
	 */
	private static String getRemark(Job job) {
		String remark = job.getJobSummary();
		if (remark == null) {
			remark = " ";
		} else {
			remark = StringUtil.trim(remark, 80);
		}
		return remark;
	}

	/**
	 * Acts as a claim: once one call moves the row to RUNNING, later calls match no row and get
	 * false. fend_time is cleared so an old end time does not survive a rerun.
	 */
	static boolean setRunning(long jobId) {
		String sql = "UPDATE t_isc_job_inst SET fstate='RUNNING',fstarted_time=?,fmodified_time=?,fhost=?, fend_time=null WHERE fid=? AND fstate IN('READY','CREATED','WAITING')";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String host = StringUtil.trim(NetUtil.getServerId(), 75);
		return executeSql(sql, Arrays.asList(now, now, host, jobId),
				Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT));
	}

	/**
	 * Returns true when at least one row changed; zero means the id is absent or the fstate guard
	 * did not match.
	 */
	private static boolean executeSql(String sql, List<Object> params, List<Integer> types) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			int affacted = DbUtil.executeUpdate(cn, sql, params, types);
			return affacted >= 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	public static boolean setReady(long jobId) {
		return setReady(jobId, false);
	}

	/**
	 * With force, a row already READY also matches, so the call returns true and refreshes
	 * fmodified_time; without force, a READY job returns false.
	 */
	static boolean setReady(long jobId, boolean force) {
		String sql = force ?
				"UPDATE t_isc_job_inst SET fstate='READY', fmodified_time=? WHERE fstate IN('CREATED','WAITING','READY') AND fid=?" :
				"UPDATE t_isc_job_inst SET fstate='READY', fmodified_time=? WHERE fstate  IN('CREATED','WAITING') AND fid=?";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		return executeSql(sql, Arrays.asList(now, jobId), Arrays.asList(Types.TIMESTAMP, Types.BIGINT));
	}

	/**
	 * Reschedules the job as READY with no state guard. A param longer than 127 characters is kept
	 * whole in fparam_tag, and fparam holds its first 80 characters.
	 */
	static void resetReady(long jobId, Job job, int seconds) {
		String remark = getRemark(job);
		String param = job.getParam();
		String param_tag = null;
		if (param.length() > 127) {
			param_tag = param;
			param = StringUtil.trim(param, 80);
		}
		// Delay has a 100 ms floor: seconds=0 gives now+100 ms, seconds=5 gives now+5000 ms.
		Timestamp delay = new Timestamp(System.currentTimeMillis() + Math.max(seconds * 1000, 100));
		String sql = "UPDATE t_isc_job_inst SET fremark=?, fparam=?, fparam_tag=?, fstate='READY',fscheduled_time=?, fmodified_time=?, fend_time=? WHERE fid=?";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		executeSql(sql, Arrays.asList(remark, param, param_tag, delay, now, now, jobId),
				Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT));
	}

	static void delete(long jobId) {
		String sql = "DELETE FROM t_isc_job_inst WHERE fid=?";
		executeSql(sql, Collections.<Object>singletonList(jobId), Collections.singletonList(Types.BIGINT));
	}

	/**
	 * Only a RUNNING job takes the update; for any other state the zero row count is discarded
	 * silently.
	 */
	static void setProgress(long jobId, String progress) {
		if (progress == null) {
			progress = " ";
		} else {
			progress = StringUtil.trim(progress, 80);
		}

		String sql = "UPDATE t_isc_job_inst SET fremark=?, fmodified_time=? WHERE fid=? AND fstate='RUNNING'";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		executeSql(sql, Arrays.<Object>asList(progress, now, jobId), Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT));
	}

	/**
	 * Returns RUNNING rows to CREATED when fmodified_time lies between two days and ten minutes
	 * ago. For example, at now=T the window is [T-172,800,000, T-600,000]. Jobs still touched
	 * through setProgress stay newer than the window, and rows older than two days are left as
	 * they are.
	 */
	static boolean resetInterruptedJobs() {
		long now = System.currentTimeMillis();
		Timestamp timeout_low = new Timestamp(now - TWO_DAY);
		Timestamp timeout_high = new Timestamp(now - 10 * 60 * 1000);
		String sql = "UPDATE t_isc_job_inst SET fstate='CREATED',fmodified_time=? WHERE fstate='RUNNING' and fmodified_time >=? and fmodified_time<=? ";
		List<Object> params = Arrays.<Object>asList(new Timestamp(now), timeout_low, timeout_high);
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.TIMESTAMP);

		return executeSql(sql, params, types);
	}

	/**
	 * Only FAILED rows are reopened; TERMINATED and COMPLETE jobs are left alone.
	 */
	static boolean resetFailedJob(long id) {
		long now = System.currentTimeMillis();
		String sql = "UPDATE t_isc_job_inst SET fstate='CREATED',fmodified_time=? WHERE fstate='FAILED' and fid = ?";
		List<Object> params = Arrays.<Object>asList(new Timestamp(now), id);
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.BIGINT);

		return executeSql(sql, params, types);
	}

	/**
	 * Deletes the owner's jobs in every state, RUNNING included, and ignores the count.
	 */
	static void dropJobByOwnerId(long ownerId) {
		String sql = "DELETE FROM t_isc_job_inst WHERE fjob_owner = ?";
		List<Object> params = Collections.<Object> singletonList(ownerId);
		List<Integer> types = Collections.singletonList(Types.BIGINT);

		executeSql(sql, params, types);
	}

	/**
	 * Leaves RUNNING and final rows; returns true if any waiting row was deleted.
	 */
	static boolean dropNoRunningJobByOwnerId(long ownerId) {
		String sql = "DELETE FROM t_isc_job_inst WHERE fjob_owner = ? AND  fstate IN('CREATED','WAITING','READY') ";
		List<Object> params = Collections.<Object> singletonList(ownerId);
		List<Integer> types = Collections.singletonList(Types.BIGINT);

		return executeSql(sql, params, types);
	}

	/**
	 * Counts every non-final state, RUNNING included.
	 */
	static boolean existsJobWithOwnerId(long ownerId) {
		String sql = "SELECT COUNT(*) FROM t_isc_job_inst WHERE fjob_owner = ? AND  fstate IN('CREATED','WAITING','READY','RUNNING')";
		List<Object> params = Collections.<Object> singletonList(ownerId);
		List<Integer> types = Collections.singletonList(Types.BIGINT);

		Connection cn = TX.getConnection("ISCB", false);
		try {
			int affacted = D.i(DbUtil.executeScalar(cn, sql, params, types));
			return affacted > 0;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	static boolean existsRunningJobWithOwnerId(long ownerId) {
		String sql = "SELECT COUNT(*) FROM t_isc_job_inst WHERE fjob_owner = ? AND  fstate = 'RUNNING'";
		List<Object> params = Collections.<Object> singletonList(ownerId);
		List<Integer> types = Collections.singletonList(Types.BIGINT);

		Connection cn = TX.getConnection("ISCB", false);
		try {
			int affacted = D.i(DbUtil.executeScalar(cn, sql, params, types));
			return affacted > 0;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Lists jobs in any state, newest fend_time first.
	 */
	public static List<JobInfo> getAllJobsWithOwnerId(long ownerId) {
		String sql = "SELECT fid,fstate,ftype,ftitle FROM t_isc_job_inst WHERE fjob_owner = ?  ORDER BY fend_time DESC";
		return getJobs(ownerId, sql);
	}

	public static List<JobInfo> getJobsWithOwnerId(long ownerId) {
		String sql = "SELECT fid,fstate,ftype,ftitle FROM t_isc_job_inst WHERE fjob_owner = ? AND  fstate IN('CREATED','WAITING','READY','RUNNING') ORDER BY fend_time DESC";
		return getJobs(ownerId, sql);
	}

	/**
	 * valueOf throws if fstate holds text matching no constant; the factory is looked up by the
	 * row's ftype.
	 */
	private static List<JobInfo> getJobs(long ownerId, String sql) {
		List<Object> params = Collections.<Object> singletonList(ownerId);
		List<Integer> types = Collections.singletonList(Types.BIGINT);

		Connection cn = TX.getConnection("ISCB", false);
		try {
			List<JobInfo> jobs = new ArrayList<JobInfo>(1);
			for (DataRow row : DbUtil.executeList(cn, sql, params, types)) {
				long id = D.l(row.get("fid"));
				JobState state = JobState.valueOf((String) row.get("fstate"));

				JobFactory factory = JobEngine.getFactory((String) row.get("ftype"));

				String title = (String) row.get("ftitle");

				jobs.add(new JobInfo(id, state, title, factory));
			}
			return jobs;
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
