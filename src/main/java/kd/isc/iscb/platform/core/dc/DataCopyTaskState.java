/*
 * Keeps the execution row of a running data copy current and moves that row between states. While
 * the runner reports running, run() writes the counter's totals, byte counts, thread count, batch
 * size, modify time and a forecast end time, then resubmits itself to ScheduleManager with
 * INTERVAL; once the runner stops, the chain ends. The static setters each issue one UPDATE on
 * their own ISCB connection, and those guarded by a state return true only when the returned count
 * is 1.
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
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.Counter;

/**
 * 运行中的执行记录定期刷新计数和修改时间（监控据此判断任务是否存活），并提供状态的乐观切换。
 */
public class DataCopyTaskState implements DaemonTask {

	/**
	 * Delay handed to ScheduleManager.submit between two refreshes.
	 */
	private static final int INTERVAL = 5;
	private static final Log logger = LogFactory.getLog(DataCopyTaskState.class);
	private final DataCopyRunner runner;

	public DataCopyTaskState(DataCopyRunner runner) {
		this.runner = runner;
	}

	@Override
	public String getId() {
		return "S:" + runner.getParam().getExecutionId();
	}

	/**
	 * Refreshes before resubmitting, and refresh catches its own errors, so a failed update never
	 * breaks the schedule chain.
	 */
	@Override
	public void run() {
		if (runner.isRunning()) {
			refresh();
			ScheduleManager.submit(this, INTERVAL);
		}
	}

	/**
	 * Without an execution id there is no row to update, so a runner built without an execution
	 * record is skipped silently.
	 */
	private void refresh() {
		String id = runner.getParam().getExecutionId();
		if (id == null) {
			return;
		}
		Counter c = runner.getParam().getCounter();
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// Guarded by fstate='R', so once the row has been moved to another state, later
			// refreshes leave it unchanged.
			String sql = "UPDATE T_ISC_DATA_COPY_EXECUTION SET fmodifytime=?, ftotal_count=?, fsuccess_count=?, ffailed_count=?, fignored_count=?, "
					+ "fread_bytes=?, fload_bytes=?, fthread_count=?, fbatch_size=?, fend_time=? WHERE fstate='R' AND fid=?";
			update(sql, Arrays.asList((Object) now, c.getTotalCount(), c.getSuccessCount(), c.getFailedCount(), c.getIgnoredCount(),
					c.getReadBytes(), c.getLoadBytes(), c.getThreadCount(), c.getBatchSize(), forecastEndTime(c), Long.parseLong(id)),
					Arrays.asList(Types.TIMESTAMP, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.BIGINT, Types.BIGINT,
							Types.INTEGER, Types.INTEGER, Types.TIMESTAMP, Types.BIGINT));
		} catch (Throwable e) {
			logger.warn(e);
		}
	}

	/**
	 * Extrapolates the end from the pace so far: with 20000 ms elapsed, 250 rows done and 1000 in
	 * total, the end is start + 20000*1000/250 = start + 80000 ms. Returns null until the run is
	 * past 10 seconds and both counts are positive, and that null is written as the end time.
	 */
	private static Timestamp forecastEndTime(Counter c) {
		long start = c.getStartTime();
		long elapsed = System.currentTimeMillis() - start;
		long done = (long) c.getSuccessCount() + c.getFailedCount() + c.getIgnoredCount();
		if (start > 0 && elapsed > 10000 && done > 0 && c.getTotalCount() > 0) {
			return new Timestamp(start + elapsed * c.getTotalCount() / done);
		}
		return null;
	}

	/**
	 * Each call opens and releases its own connection, closing it in finally even when the update
	 * throws.
	 */
	private static int update(String sql, List<Object> values, List<Integer> types) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			return DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Marks the row running, resets the four counters to -1 and clears the end time;
	 * fexecute_count is incremented only when first is true. The fstate=? guard lets only a caller
	 * that saw expectedState win; a second caller gets false.
	 */
	public static boolean setStarting(long id, String expectedState, boolean first) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String sql = "UPDATE T_ISC_DATA_COPY_EXECUTION SET fstate='R', fstart_time=?, fend_time=null, fmodifytime=?, ftotal_count=-1, "
				+ "fsuccess_count=-1, ffailed_count=-1, fignored_count=-1" + (first ? ", fexecute_count=fexecute_count+1" : "")
				+ " WHERE fid=? AND fstate=?";
		return update(sql, Arrays.asList((Object) now, now, id, expectedState), Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR)) == 1;
	}

	public static boolean setWaiting(long id, String expectedState) {
		String sql = "UPDATE T_ISC_DATA_COPY_EXECUTION SET fstate='W', fmodifytime=? WHERE fid=? AND fstate=?";
		return update(sql, Arrays.asList((Object) new Timestamp(System.currentTimeMillis()), id, expectedState),
				Arrays.asList(Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR)) == 1;
	}

	/**
	 * Unlike the other setters, sets the failed state whatever the current state is, and reports a
	 * database error through a false result instead of throwing.
	 */
	public static boolean setFailed(long id) {
		try {
			update("UPDATE T_ISC_DATA_COPY_EXECUTION SET fstate='F', fmodifytime=? WHERE fid=?",
					Arrays.asList((Object) new Timestamp(System.currentTimeMillis()), id), Arrays.asList(Types.TIMESTAMP, Types.BIGINT));
			return true;
		} catch (Exception e) {
			logger.warn("保存失败状态失败：", e);
			return false;
		}
	}

	/**
	 * Moves only a row still in 'R' to 'C'; any other state leaves the row untouched and returns
	 * false.
	 */
	public static boolean restoreState(long id) {
		return update("UPDATE T_ISC_DATA_COPY_EXECUTION SET fstate='C', fmodifytime=? WHERE fid=? AND fstate='R'",
				Arrays.asList((Object) new Timestamp(System.currentTimeMillis()), id), Arrays.asList(Types.TIMESTAMP, Types.BIGINT)) == 1;
	}
}
