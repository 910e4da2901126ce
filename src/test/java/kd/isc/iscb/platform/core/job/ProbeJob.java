package kd.isc.iscb.platform.core.job;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;

/** A job of the tests: its param "mode,millis,mutex" says what run() does (ok, fail, cancel: waits for a cancel signal). */
public class ProbeJob implements Job {
	/** title -> {start, end} of its last run. */
	public static final Map<String, long[]> RUNS = new ConcurrentHashMap<>();
	/**
	 * TEST_JOB is the type the tests' job rows carry. restore rebuilds the job from the stored
	 * title and param.
	 */
	static final JobFactory FACTORY = new JobFactory() {
		public String getType() {
			return "TEST_JOB";
		}

		public Job restore(String title, String param) {
			return new ProbeJob(title, param);
		}
	};
	private final String title, param;

	public ProbeJob(String title, String param) {
		this.title = title;
		this.param = param;
	}

	public String getParam() {
		return param;
	}

	public String getTitle() {
		return title;
	}

	public JobFactory getFactory() {
		return FACTORY;
	}

	/**
	 * The third field of param, or 0 without one: "ok,700,5" gives mutex 5.
	 */
	public long getMutex() {
		String[] p = param.split(",");
		return p.length > 2 ? Long.parseLong(p[2]) : 0;
	}

	public void run() {
		String[] p = param.split(",");
		long start = System.currentTimeMillis();
		// The second field is the run length in ms, or 0 without one, so "ok" ends at once.
		long end = start + (p.length > 1 ? Long.parseLong(p[1]) : 0);
		try {
			while (System.currentTimeMillis() < end) {
				if ("cancel".equals(p[0])) {
					// Only cancel mode checks for a cancel signal, once each 20 ms pass.
					SignalManager.checkCancelSignal();
				}
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		} finally {
			// Recorded in finally, so a cancelled or interrupted run still records its end.
			RUNS.put(title, new long[] { start, System.currentTimeMillis() });
		}
		// fail mode throws only after the wait, once its run is recorded.
		if ("fail".equals(p[0])) {
			throw new IllegalStateException(title + " failed on purpose");
		}
	}

	/** Waits (at most 20 s) until the job's row is in a final state and gives the row. */
	public static DataRow waitFinal(long jobId) throws Exception {
		DataRow row = null;
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			List<DataRow> rows = TestHost.query("SELECT * FROM t_isc_job_inst WHERE fid = ?", jobId);
			row = rows.isEmpty() ? null : rows.get(0);
			// fstate is trimmed before the lookup. After 20 s the last row read is returned, final
			// or not, or null if none was found.
			if (row != null && JobState.valueOf(String.valueOf(row.get("fstate")).trim()).isFinal()) {
				break;
			}
		}
		return row;
	}

	public static String state(DataRow row) {
		return row == null ? null : String.valueOf(row.get("fstate")).trim();
	}
}
