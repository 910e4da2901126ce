/*
 * Periodically deletes rows of T_ISCB_SERVER_INSTANCE whose last refresh is older than KEEP_TIME
 * and then resubmits itself. The resubmission happens even when the delete throws, so cleanup
 * keeps running.
 */
package kd.isc.iscb.platform.core.job.c;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.UUID;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;

/**
 * 清理过期的服务器状态记录
 *
 */
public class JobServerCleaner implements DaemonTask {
	/**数据保留时间(毫秒),超过这个时间未被刷新的记录会被清理*/
	private static final long KEEP_TIME = 24 * 3600 * 1000L;
	/**
	 * Resubmission interval passed to ScheduleManager. It is 2 * 3600, far shorter than KEEP_TIME.
	 */
	public static final int REFRESH_INTERVAL = 2 * 3600;

	@Override
	public void run() {
		try {
			deleteObsoleteInstances();
		} catch (Throwable e) {
			logger.warn("refresh_isc_server_state_failed", e);
		}
		ScheduleManager.submit(this, REFRESH_INTERVAL);
	}

	private void deleteObsoleteInstances() {
		Connection cn = TX.getConnection("ISCB", false, new String[0]);
		try {
			// KEEP_TIME中未被刷新过的记录会被自动清理
			getTable(cn);
			String sql = "DELETE FROM T_ISCB_SERVER_INSTANCE WHERE flast_modified_time<?";
			// The cutoff is now minus 86,400,000 ms, so a row last refreshed 25 hours ago is
			// deleted and one refreshed 23 hours ago is kept.
			Timestamp time = new Timestamp(System.currentTimeMillis() - KEEP_TIME);
			DbUtil.executeUpdate(cn, sql, Collections.singletonList((Object) time), Collections.singletonList(Types.TIMESTAMP));
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private Table table;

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

	@Override
	public String getId() {
		return id;
	}

	private String id = UUID.randomUUID().toString();
	private static Log logger = LogFactory.getLog(DataCopyTask.class);
}
