/*
 * A self-rescheduling task that resubmits data copy executions left without a job. run returns at
 * once if the execution table does not exist; on a non-master node it only resubmits itself with
 * delay 60. Otherwise it selects executions in state R or C modified inside a time window and
 * submits a DataCopyJob for each one JobEngine does not already hold. After the first pass the
 * window narrows and the task resubmits itself with delay 20 * 60, unless an error message
 * indicates a missing object.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class DataCopyTaskMonitor implements Task {
	private static final int INTERVAL = 20 * 60 * 1000;
	private String id;
	/**
	 * The window runs from now minus offset1 to now minus offset2, initially 24 hours to 15
	 * seconds; rows modified within the last offset2 ms are not picked up.
	 */
	private int offset1 = 24 * 60 * 60 * 1000;
	private int offset2 = 15 * 1000;

	DataCopyTaskMonitor(String accountId) {
		this.id = "M:" + accountId;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		if (isNotReady()) {
			return;
		}
		if (!JobEngine.isMaster()) {
			ScheduleManager.submit(this, 60);
			return;
		}
		boolean exit = false;
		try {
			long now = System.currentTimeMillis();
			Timestamp lbound = new Timestamp(now - offset1);
			Timestamp ubound = new Timestamp(now - offset2);
			List<DataRow> list = searchInactiveTasks(lbound, ubound);
			loadInactiveTasks(list);
		} catch (Throwable e) {
			logger.warn("DataCopyTaskMonitor failed.", e);
			String message = e.getMessage();
			if (message != null) {
				// An error mentioning "doesn't exist" or "unknown" sets exit, so the task is not
				// rescheduled.
				exit = message.contains("doesn't exist") || message.contains("unknown");
			}
		} finally {
			if (!exit) {
				// From the second pass on, the window is 2 hours back to 20 minutes back.
				offset1 = 2 * 60 * 60 * 1000;
				offset2 = 20 * 60 * 1000;
				ScheduleManager.submit(this, 20 * 60);
			}
		}
	}

	/**
	 * R executions have their state restored and restart with first=false; C executions start with
	 * first=true. Rows whose id already owns a job are skipped.
	 */
	private static void loadInactiveTasks(List<DataRow> list) {
		int count = 0;
		for (DataRow e : list) {
			long executionId = D.l(e.get("fid"));
			if (!JobEngine.existsJobWithOwnerId(executionId)) {
				boolean first = true;
				if ("R".equals(e.get("fstate"))) {
					DataCopyTaskState.restoreState(executionId);
					first = false;
				}
				String number = (String) e.get("fnumber");
				JobEngine.submit(new DataCopyJob(number, false, executionId, first, D.l(e.get("fjob_mutex"))));
				count++;
			}
		}
		if (count > 0) {
			logger.info(count + " tasks reloaded.");
		}
	}

	// 执行表尚未创建时不做处理
	private boolean isNotReady() {
		Connection cn = null;
		try {
			// Zero matching entries in KSQL_USERTABLES means the table is missing; run then
			// returns without rescheduling.
			String sql = "select count(*) as c from KSQL_USERTABLES WHERE KSQL_TABNAME='T_ISC_DATA_COPY_EXECUTION'";
			cn = TX.getConnection("ISCB", true);
			return D.i(DbUtil.executeScalar(cn, sql)) == 0;
		} finally {
			DbUtil.close(cn, false);
		}
	}

	private static List<DataRow> searchInactiveTasks(Timestamp startTime, Timestamp endTime) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			// ORDER BY fstate DESC puts R rows before C rows, so running executions are
			// resubmitted first.
			String sql = "SELECT fid,fstate,fnumber,fjob_mutex FROM T_ISC_DATA_COPY_EXECUTION  WHERE fstate in ('R','C') and fmodifytime > ? and fmodifytime < ? ORDER BY fstate DESC";
			return DbUtil.executeList(cn, sql, Arrays.asList((Object) startTime, (Object) endTime),
					Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP));
		} finally {
			DbUtil.close(cn, false);
		}
	}

	private static Log logger = LogFactory.getLog(DataCopyTask.class);
}
