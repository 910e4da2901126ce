/*
 * Runs one data-copy execution under a non-blocking distributed lock keyed on its id, plus a
 * second lock keyed on the execution's mutex when one is set. If either lock is busy, it marks the
 * execution waiting and submits a new job for 15 to 25 seconds later instead of blocking. With the
 * locks held, it loads the execution record, marks it starting, runs a DataCopyRunner and records
 * success, a retry or a final failure. Unexpected errors are logged, the execution is set to
 * failed, and a row is written to isc_data_copy_exec_log. The runner field is set only during
 * doDataCopy, so isRunning and getCounter report progress only while a copy is in progress.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.params.Callback;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

class DataCopyThread implements Task {
	private static final Random rnd = new Random();
	private static Log logger = LogFactory.getLog(DataCopyTask.class);
	private long executionId;
	private boolean first;
	private DataCopyRunner runner;
	private DynamicObject execution;
	private Callback callback;
	/**
	 * Expected current state handed to each DataCopyTaskState transition. It keeps "C" on the
	 * lock-busy path, where init never runs, and is updated after a successful transition.
	 */
	private String state = "C";
	private String number = "";

	@Override
	public String getId() {
		return String.valueOf(executionId);
	}

	public long getExecutionId() {
		return executionId;
	}

	DataCopyThread(long executionId, boolean first) {
		this.executionId = executionId;
		this.first = first;
	}

	@Override
	public void run() {
		// tryLock does not wait: if this execution's lock is already held, delay() marks it
		// waiting and resubmits it rather than running it twice.
		try (DLock lock = DLock.create("/isc/iscb/data_copy/" + executionId).fastMode()) {
			if (lock.tryLock()) {
				doDataCopy();
			} else {
				delay();
			}
		}
	}

	/**
	 * A new job is submitted only if the switch to waiting succeeded, so a state changed elsewhere
	 * gets no extra job. Any error goes through the failure path.
	 */
	private void delay() {
		try {
			if (setWaiting()) {
				reschedule();
			}
		} catch (Throwable e) {
			handleUnexpectedError(e);
		}
	}

	private void doDataCopy() {
		try {
			init();
			if (runner.getParam().getMutex() == null) {
				doJob();
			} else {
				doMutexJob();
			}
		} catch (Throwable e) {
			// Cancellation is rethrown to the task framework and not recorded as an unexpected
			// failure.
			if (e instanceof TaskCancelException) {
				throw e;
			} else {
				handleUnexpectedError(e);
			}
		} finally {
			// Clearing runner makes isRunning false and getCounter null after the run, and makes
			// the next init reload the execution.
			runner = null;
		}

	}

	private void doMutexJob() {
		String mutex = runner.getParam().getMutex();
		// The mutex lock uses the same path prefix as the execution lock, so executions that share
		// a mutex value exclude each other.
		try (DLock lock = DLock.create("/isc/iscb/data_copy/" + mutex).fastMode()) {
			if (lock.tryLock()) {
				doJob();
			} else if (setWaiting()) {
				reschedule();
			}
		}
	}

	private void reschedule() {
		// 15000 plus nextInt(10000) gives a delay from 15 s up to just under 25 s, which spreads
		// out resubmitted executions.
		Timestamp scheduledTime = new Timestamp(System.currentTimeMillis() + 15 * 1000 + rnd.nextInt(10 * 1000));
		// The job keeps the number, id, first flag and job_mutex_id of this execution, with false
		// as its second argument.
		DataCopyJob job = new DataCopyJob(execution.getString("number"), false, executionId, first,
				execution.getLong("job_mutex_id"));
		JobEngine.submit(job, scheduledTime);
	}

	private boolean setWaiting() {
		// The local state becomes "W" only when the store reports that the change succeeded, so
		// later transitions pass the right expected state.
		if (DataCopyTaskState.setWaiting(executionId, state)) {
			state = "W";
			return true;
		} else {
			return false;
		}
	}

	private void doJob() {
		// first is cleared once starting succeeds, so a later start on this object is not treated
		// as the first one.
		if (DataCopyTaskState.setStarting(executionId, state, first)) {
			first = false;
			execute();
		}
	}

	private void handleUnexpectedError(Throwable e) {
		logger.warn("data_copy_exection_unexpected_failure. id=" + executionId + ", number=" + number, e);
		// If setting failed does not succeed now, a light task scheduled with argument 3 tries
		// again and saves the error log there. Otherwise the log is saved at once.
		if (!DataCopyTaskState.setFailed(executionId)) {
			asyncTrySetFailed(executionId, execution, e);
		} else {
			saveError(e, executionId, execution);
		}
	}

	private static void asyncTrySetFailed(long executionId, DynamicObject execution, Throwable error) {
		ScheduleManager.submit(new LightTask() {

			@Override
			public void run() {
				DataCopyTaskState.setFailed(executionId);
				saveError(error, executionId, execution);
			}

			@Override
			public String getId() {
				return id;
			}

			// A random UUID gives each asynchronous failure task its own id.
			private String id = UUID.randomUUID().toString();

		}, 3);
	}

	private static void saveError(Throwable e, long executionId, DynamicObject execution) {
		try {
			// execution can be null when init failed before loading, so trigger and schema are
			// then stored as null. The full text goes to message_tag only when it is longer than
			// 290 characters, and state is "S" only for a null string.
			String s = StringUtil.toString(e);
			DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_exec_log");
			log.set("data_copy_execution", executionId);
			log.set("data_copy_trigger", execution == null ? null : execution.get("data_copy_trigger"));
			log.set("data_copy_schema", execution == null ? null : execution.get("data_copy_schama"));
			log.set("server_id", NetUtil.getServerId());
			log.set("created_time", new Date());
			log.set("message", DataCopyTask.trim(s));
			log.set("message_tag", s != null && s.length() > 290 ? s : null);
			log.set("state", s == null ? "S" : "F");
			OperationServiceHelper.executeOperate("save", "isc_data_copy_exec_log", new DynamicObject[] { log },
					OperateOption.create());
		} catch (Throwable err) {
			logger.warn("保存错误日志出错:", err);
		}
	}

	public boolean isRunning() {
		// A local copy is read because the running thread may clear runner between the null check
		// and the call.
		DataCopyRunner runner = this.runner;
		return runner == null ? false : runner.isRunning();
	}

	public DynamicObject getExecution() {
		return execution;
	}

	public Counter getCounter() {
		DataCopyRunner runner = this.runner;
		return runner == null ? null : runner.getParam().getCounter();
	}

	private void execute() {
		// A DataCopyTaskState task for this runner is submitted with argument 5 before the copy
		// starts.
		ScheduleManager.submit(new DataCopyTaskState(runner), 5);
		try {
			runner.run();
			DataCopyTask.setSuccess(runner.getParam(), callback);
		} catch (Throwable error) {
			errorHandle(execution, callback, runner, error);
			if (error instanceof TaskCancelException) {
				throw error;
			}
		}
	}

	private void init() {
		// Loads only when no runner exists. first is recomputed from execute_count, which
		// overrides the constructor value, so zero or negative counts mean a first run.
		if (runner == null) {
			execution = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_copy_execution");
			state = execution.getString("state");
			number = execution.getString("number");
			callback = DataCopyTask.getCallback(execution);
			runner = new DataCopyRunner(execution);
			first = D.i(execution.get("execute_count")) <= 0;
		}
	}

	private void errorHandle(DynamicObject execution, Callback callback, DataCopyRunner runner, Throwable error) {
		DataCopyTask.saveErrorLog(runner.getParam(), error, null, null);
		int count = D.i(execution.get("execute_count"));
		// Retry only if attempts remain and the error is neither a cancellation nor D.isError.
		// Example: retryCount 3 with execute_count 2 gives 3 <= 3, so it retries; with
		// execute_count 3 it fails for good and passes the callback.
		if (count + 1 <= runner.getParam().getRetryCount() && !(error instanceof TaskCancelException)
				&& !D.isError(error)) {
			DataCopyTask.setFailed(runner.getParam(), error, null, false);
			state = "F";
			// 重试间隔至少30秒
			long offset = Math.max(getRetryInterval(), 30000);
			Timestamp scheduleTime = new Timestamp(System.currentTimeMillis() + offset);
			DataCopyTask.reschedule(execution, scheduleTime);
		} else {
			DataCopyTask.setFailed(runner.getParam(), error, callback, true);
		}
	}

	private long getRetryInterval() {
		// The interval is picked by execute_count, and a count past the end uses the last entry.
		// Example: intervals {1,5} with count 3 gives 5 minutes = 300000 ms, plus jitter from -15
		// to +14 ms.
		int[] retryIntervals = runner.getParam().getRetryIntervals();
		int length = retryIntervals.length;
		int count = Math.max(0, D.i(execution.get("execute_count")));
		if (count >= length) {
			return retryIntervals[length - 1] * 60 * 1000L + rnd.nextInt(30) - 15;
		} else {
			return retryIntervals[count] * 60 * 1000L + rnd.nextInt(30) - 15;
		}
	}

	@Override
	public String toString() {
		// Shows the execution number once it is loaded, and the raw id before that.
		return D.s(execution == null ? executionId : execution.get("number"));
	}

}
