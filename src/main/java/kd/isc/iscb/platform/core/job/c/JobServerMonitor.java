/*
 * Watches the online server rows of T_ISCB_SERVER_INSTANCE every 20*60 units. Members not
 * refreshed within 40 minutes are marked offline. The lexicographically largest live instance id
 * is chosen as JobEngine master. Job-mutex instances with stale timestamps are freed. A
 * JobMutexLoader rebalance is triggered when instances were freed or the online count changed
 * since the previous run.
 */
package kd.isc.iscb.platform.core.job.c;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class JobServerMonitor implements DaemonTask {

	@Override
	public void run() {
		try {
			int serverCount = scanMembers();
			notifyJobMutexLoader(serverCount);
			// Stored only after the notify, so the comparison uses the previous run's count. On
			// the first run that count is 0, so any live member triggers a refresh.
			this.serverCount = serverCount;
		} catch (Throwable e) {
			logger.warn("data_copy_cluster_monitor_failed.", e);
		} finally {
			ScheduleManager.submit(this, 20 * 60);
		}
	}

	private void notifyJobMutexLoader(int serverCount) {
		// Freed instances force a refresh even when the server count is unchanged.
		if (clearTimeoutJobMutexInstances()) {
			JobMutexLoader.refreshAll();
		} else {
			if (serverCount != this.serverCount) {
				JobMutexLoader.refreshAll();
			}
		}
	}

	private boolean clearTimeoutJobMutexInstances() {
		Connection cn = TX.getConnection("ISCB", false, new String[0]);
		try {
			// Frees instances whose owner stopped refreshing them before the 40-minute deadline.
			// Rows already blanked have null times and are not matched.
			String sql = "UPDATE t_isc_job_mutex_instance "
					+ "SET finstance = ' ', fip = ' ', flast_modified_time = null, foccupied_time = null "
					+ "WHERE flast_modified_time < ?";
			int affected = DbUtil.executeUpdate(cn, sql, Collections.singletonList((Object) new Timestamp(calcDeadline())),
					Collections.singletonList(Types.TIMESTAMP));
			return affected > 0;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Online member count seen by the previous run; starts at 0.
	 */
	private int serverCount;

	// 返回值为在线成员个数
	private int scanMembers() {
		long deadline = calcDeadline();
		// Starts from this server's own id, so it can be master even when no fresh row names it.
		// For example, live ids "a@x" and "b@x" plus own "a@x" yield "b@x".
		String master = TaskManager.getInstanceId();
		int count = 0;
		for (DataRow item : loadMembers()) {
			String instanceId = D.s(item.get("finstance_id"));
			// Members whose last refresh is older than the deadline are not counted and cannot
			// become master.
			if (D.t(item.get("flast_modified_time")).getTime() < deadline) {
				doSetAsOffline(instanceId);
			} else {
				master = selectMaster(master, instanceId);
				count++;
			}
		}
		JobEngine.setMaster(master);
		return count;
	}

	private long calcDeadline() {
		// 40 minutes is twice JobServerState's 20-minute refresh interval, so one missed refresh
		// does not mark a server offline.
		return System.currentTimeMillis() - 40 * 60 * 1000L;
	}

	private String selectMaster(String master, String instanceId) {
		if (instanceId.compareTo(master) > 0) {
			master = instanceId;
		}
		return master;
	}

	private void doSetAsOffline(String instanceId) {
		try {
			if (setAsOffLine(instanceId)) {
				// JobEngine is notified, with a time 5 seconds ahead, only when this node's update
				// actually changed the row.
				JobEngine.notify(System.currentTimeMillis() + 5 * 1000);
			}
		} catch (Throwable e) {
			logger.warn("reset_inative_member_failed.", e);
		}
	}

	private List<DataRow> loadMembers() {
		Connection cn = TX.getConnection("ISCB", true, new String[0]);
		try {
			String sql = "SELECT finstance_id,flast_modified_time"
					+ " FROM T_ISCB_SERVER_INSTANCE "
					+ " WHERE fis_online = '1'";
			return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
		} finally {
			DbUtil.close(cn, false);
		}
	}

	private boolean setAsOffLine(String instanceId) throws SQLException {
		Connection cn = TX.getConnection("ISCB", false, new String[0]);
		try {
			// 这里必须限定在线
			String sql = "UPDATE T_ISCB_SERVER_INSTANCE SET fis_online='0'"
					+ " WHERE fis_online='1' AND finstance_id=?";
			return DbUtil.executeUpdate(cn, sql, Collections.singletonList((Object) instanceId), Collections.singletonList(Types.VARCHAR)) > 0;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	@Override
	public String getId() {
		return id;
	}

	private String id = UUID.randomUUID().toString();
	private static Log logger = LogFactory.getLog(DataCopyTask.class);
}
