/*
 * Keeps this server's row in T_ISCB_SERVER_INSTANCE current: it is upserted with a fresh
 * timestamp, online flag and deploy info. The same connection is then used to bump
 * flast_modified_time on every job-mutex instance this server owns. These timestamps are what
 * JobServerMonitor and JobServerCleaner compare against their deadlines, so this task must keep
 * running to stay online and keep the instances.
 */
package kd.isc.iscb.platform.core.job.c;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 服务器状态
 *
 */
public class JobServerState implements DaemonTask {
	/**刷新频率,这个时间以内,记录不会被清理*/
	public static final int REFRESH_INTERVAL = 20 * 60;
	/**
	 * Captured once at class load, so every refresh reports the same start time until the process
	 * restarts.
	 */
	private static final Timestamp START_TIME = new Timestamp(System.currentTimeMillis());

	@Override
	public void run() {
		try {
			refreshState();
		} catch (Throwable e) {
			logger.warn("refresh_isc_server_state_failed", e);
		} finally {
			// Resubmitted in finally, so a failed refresh is retried after the interval.
			ScheduleManager.submit(this, REFRESH_INTERVAL);
		}
	}

	private void refreshState() {
		Connection cn = TX.getConnection("ISCB", false, new String[0]);
		try {
			refreshServerInstanceState(cn);
			refreshJobMutexState(cn);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private void refreshJobMutexState(Connection cn) {
		// Only rows naming this server are touched, keeping its instances clear of the monitor's
		// 40-minute timeout.
		String sql = "UPDATE t_isc_job_mutex_instance SET flast_modified_time = ? WHERE finstance = ?";
		List<Object> params = Arrays.asList(new Timestamp(System.currentTimeMillis()), TaskManager.getInstanceId());
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.VARCHAR);
		DbUtil.executeUpdate(cn, sql, params, types);
	}

	private void refreshServerInstanceState(Connection cn) {
		Table table = getTable(cn);
		Map<String, Object> data = prepareData();
		// An insert is attempted only when the update reports no existing row, so the first run
		// creates the record and later runs update it.
		if (!TableUtil.update(cn, table, data)) {
			TableUtil.insert(cn, table, data);
		}
	}

	private Map<String, Object> prepareData() {
		String finstance_id = TaskManager.getInstanceId();
		RequestContext context = RequestContext.get();
		String accountId = context.getAccountId();
		String tenantId = context.getTenantId();
		String clusterName = Instance.getClusterName();
		// An unset property becomes the text "null" in the deploy info.
		String mqTag = System.getProperty("mq.debug.queue.tag");
		// The fid is derived from an MD5 of the UTF-8 instance id, so the same instance id always
		// yields the same fid.
		long fid = Hash.md5i64(finstance_id.getBytes(D.UTF_8));
		String fip = NetUtil.getServerId();
		String fis_online = "1";
		Timestamp flast_modified_time = new Timestamp(System.currentTimeMillis());
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("finstance_id", finstance_id);
		data.put("fid", fid);
		data.put("fip", fip);
		data.put("fis_online", fis_online);
		data.put("flast_modified_time", flast_modified_time);
		data.put("fstart_time", START_TIME);
		// Built as account/tenant/cluster/mq_tag:tag, for example "a1/t1/c1/mq_tag:null", then
		// passed to StringUtil.trim with 150.
		String deployInfo = StringUtil.trim(
				accountId + '/' + tenantId + '/' + clusterName + "/mq_tag:" + mqTag,
				150);
		data.put("fdeploy_info", deployInfo);
		return data;
	}

	/**
	 * The table wrapper is built on first use and cached in this task instance.
	 */
	private Table getTable(Connection cn) {
		Table table = this.table;
		if (table == null) {
			this.table = table = new Table(cn, "T_ISCB_SERVER_INSTANCE", ' ');
		}
		return table;
	}

	private Table table;

	@Override
	public String getId() {
		return id;
	}

	private String id = UUID.randomUUID().toString();
	private static Log logger = LogFactory.getLog(DataCopyTask.class);
}
