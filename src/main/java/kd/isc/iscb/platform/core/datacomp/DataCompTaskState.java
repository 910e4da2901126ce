/*
 * Keeps the row of a comparison run in T_ISC_DATA_COMP_EXE current by direct SQL. setStarting and
 * setWaiting change the row only while it still holds the expected state, and report whether
 * exactly one row changed. An instance bound to a DataCompRunner reschedules itself while the
 * runner is running, each time writing the live counts and a forecast end time.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DbUtil;

public class DataCompTaskState implements DaemonTask {

	protected static final int INTERVAL = 2;

	private DataCompRunner runner;

	DataCompTaskState(DataCompRunner runner) {
		this.runner = runner;
	}

	/**
	 * Acts as a compare-and-set from the given state to R, setting every count to -1. False means
	 * the row was missing or held another state.
	 */
	static boolean setStarting(long executionId, String state) {
		Connection cn = null;
		try {
			java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
			String sql = "UPDATE T_ISC_DATA_COMP_EXE SET fstart_time=?,  fend_time=null, fstate='R', fsource_count=-1, ftar_no_exist_count=-1,ftar_no_syn_count=-1, ftar_no_same_count=-1  WHERE fid= ? and fstate = ? ";
			List<Object> values = Arrays.asList(now, executionId, state);
			List<Integer> types = Arrays.asList(Types.TIMESTAMP, java.sql.Types.BIGINT, Types.VARCHAR);
			cn = TX.getConnection("ISCB", false, new String[0]);
			int i = DbUtil.executeUpdate(cn, sql, values, types);
			return i == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * The same guarded update to W, with counts reset to 0 and fexecute_count raised by one.
	 */
	static boolean setWaiting(long executionId, String state) {
		Connection cn = null;
		try {
			java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
			String sql = "UPDATE T_ISC_DATA_COMP_EXE SET fmodifytime=?,  fend_time=null, fstate='W', fsource_count=0, ftar_no_exist_count=0,ftar_no_syn_count=0, ftar_no_same_count=0,  fexecute_count = fexecute_count + 1  WHERE fid= ? and fstate = ? ";
			List<Object> values = Arrays.asList(now, executionId, state);
			List<Integer> types = Arrays.asList(Types.TIMESTAMP, java.sql.Types.BIGINT, Types.VARCHAR);
			cn = TX.getConnection("ISCB", false, new String[0]);
			return DbUtil.executeUpdate(cn, sql, values, types) == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Sets F whatever the current state, and returns false only when the update threw.
	 */
	public static boolean setFailed(long executionId) {
		Connection cn = null;
		try {
			String sql = "UPDATE T_ISC_DATA_COMP_EXE SET fmodifytime=?,fstate='F' WHERE fid=" + executionId;
			List<Object> values = Collections.singletonList(new java.sql.Timestamp(System.currentTimeMillis()));
			List<Integer> types = Collections.singletonList(Types.TIMESTAMP);
			cn = TX.getConnection("ISCB", false, new String[0]);
			DbUtil.executeUpdate(cn, sql, values, types);
			return true;
		} catch (Exception e) {
			logger.warn("保存失败状态失败：", e);
		} finally {
			DbUtil.close(cn, true);
		}
		return false;
	}


	private static Log logger = LogFactory.getLog(DataCompTaskState.class);


	@Override
	public String getId() {
		return null;
	}

	@Override
	public void run() {
		// Each pass schedules the next one with INTERVAL, so the loop ends on the first pass after
		// the runner stops.
		if (runner.isRunning()) {
			refreshModifiedTime();

			ScheduleManager.submit(this, INTERVAL);
		}

	}

	private void refreshModifiedTime() {
		Counter c = runner.getParam().getCounter();
		if (c == null) {
			return;
		}

		Connection cn = null;
		try {
			java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
			Timestamp endTime = forcastEndTime(c);

			// The fstate = 'R' condition keeps a row that has already reached a final state from
			// being overwritten.
			String sql = "UPDATE T_ISC_DATA_COMP_EXE SET fmodifytime=?,  fend_time=?, fsource_count=?, ftar_no_exist_count=?,ftar_no_syn_count=?, ftar_no_same_count=?  WHERE fstate = 'R' and  fid = ?";
			List<Object> values = Arrays.asList(now, endTime, c.getTotal_count(), c.getNot_exist_count(), c.getNot_update_count(), c.getNot_same_count(), runner.getParam().getExecutionId());
			List<Integer> types = Arrays.asList(Types.TIMESTAMP, java.sql.Types.TIMESTAMP, java.sql.Types.INTEGER, java.sql.Types.INTEGER, java.sql.Types.INTEGER, java.sql.Types.INTEGER, java.sql.Types.BIGINT);
			cn = TX.getConnection("ISCB", false, new String[0]);
			DbUtil.executeUpdate(cn, sql, values, types);
		} catch (Throwable e) {
			logger.warn(e);
		} finally {
			DbUtil.close(cn, true);
		}

	}


	/**
	 * Extrapolates from processed rows (failed plus successful) to the total. For example, 20000
	 * ms elapsed with a total of 1000 and 250 processed gives the start plus 80000 ms. It returns
	 * null within the first 10 seconds or with nothing processed.
	 */
	private static Timestamp forcastEndTime(Counter counter) {
		long start = counter.getStartTime();
		long elapsed = System.currentTimeMillis() - counter.getStartTime();
		long total = counter.getTotal_count();
		long count = (long) counter.getFailed_count() + counter.getSuccess_count();
		if (elapsed > 10000 && count > 0) {
			return new Timestamp(start + (elapsed * total) / count);
		}
		return null;
	}

}
