package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.connector.ischub.EventUtil;
import kd.isc.iscb.platform.core.constant.TimestampStatus;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.task.TaskWorker;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.io.ObjectWriter;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据集成的执行引擎：读取、翻译、写入，并记录每行的日志和计数。
 */
public class DataCopyRunner {

	/**
	 * 每行数据写入后的收集器，可抛出异常终止执行。
	 */
	public interface Collector {
		/**
		 * Called once per row, in the read order of the calling thread, after counting and
		 * logging. tar carries $action and any $error_message. A thrown exception leaves the copy
		 * loop and, through lastError, stops every other thread too.
		 */
		void collect(Map<String, Object> src, Map<String, Object> tar, SaveDataType action, Throwable err);
	}

	private static final TaskWorker SUB_TASK_QUEUE = new TaskWorker("ISC_SUB_TASK_WORKER_COPY", 32);
	/**
	 * Source row each thread is handling now. copy sets it per row, and only clearLastRow removes
	 * it.
	 */
	private static final ThreadLocal<Map<String, Object>> LAST_ROW = new ThreadLocal<Map<String, Object>>();

	private final DataCopyParam param;
	private final Collector collector;
	private final DataCopyInput input;
	private final DataCopyMapping mapping;
	private final DataCopyOutput output;
	private final boolean customWriter;
	private volatile boolean running = true;
	/**
	 * Any copy thread may write it. Once it is set, every copy loop stops after its current row.
	 * Only the latest error is kept.
	 */
	private volatile Throwable lastError;
	/**
	 * Guarded by this runner's monitor. waitForSubTasks waits for it to reach zero.
	 */
	private int subTaskCount;

	public DataCopyRunner(DynamicObject execution) {
		this(execution, null, null);
	}

	public DataCopyRunner(DynamicObject execution, ObjectReader<?> reader, Map<String, Object> filterParams) {
		this(createParam(execution, filterParams), null, reader, null);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DataCopyRunner(DynamicObject trigger, ObjectReader reader, ObjectWriter writer, Map filterParams) {
		this(new DataCopyParam(null, trigger, DataCopySchema.get(trigger.getLong("data_copy_id")), filterParams, null, null, null),
				null, reader, writer);
	}

	public DataCopyRunner(DataCopyParam param, Collector c) {
		this(param, c, null, null);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DataCopyRunner(DataCopyParam param, Collector c, ObjectReader reader, ObjectWriter writer) {
		this.param = param;
		this.collector = c;
		this.input = reader == null ? new DataCopyInput(param) : new DataCopyInput(param, reader);
		this.mapping = new DataCopyMapping(param);
		// Only this runner's own output uses a custom writer. Having one disables sub tasks and
		// deferred batch handling.
		this.customWriter = writer != null;
		this.output = new DataCopyOutput(param, writer);
	}

	@SuppressWarnings("unchecked")
	private static DataCopyParam createParam(DynamicObject execution, Map<String, Object> filterParams) {
		DynamicObject trigger = DataCopyTrigger.get(execution.getLong("data_copy_trigger_id"));
		DynamicObject schema = DataCopySchema.get(execution.getLong("data_copy_schama_id"));
		// Only a null map is filled from the execution's parameter rows. A passed empty map stays
		// empty.
		if (filterParams == null) {
			filterParams = new HashMap<String, Object>();
			for (DynamicObject row : execution.getDynamicObjectCollection("params_entryentity")) {
				filterParams.put(row.getString("params_name"), row.get("params_value"));
			}
		}
		// source_data_tag wins over source_data, and blank values count as absent. With no JSON
		// the pushed data is null.
		String json = StringUtil.trim(D.s(execution.get("source_data_tag")), null);
		if (json == null) {
			json = StringUtil.trim(D.s(execution.get("source_data")), null);
		}
		Object data = json == null ? null : Json.toObject(json);
		return new DataCopyParam(execution, trigger, schema, filterParams, data, StringUtil.trim(D.s(execution.get("real_data_source")), null),
				StringUtil.trim(D.s(execution.get("real_data_target")), null));
	}

	public DataCopyParam getParam() {
		return param;
	}

	public DataCopyInput getInput() {
		return input;
	}

	public DataCopyMapping getMapping() {
		return mapping;
	}

	public DataCopyOutput getOutput() {
		return output;
	}

	public boolean isRunning() {
		return running;
	}

	public void clearLastRow() {
		LAST_ROW.remove();
	}

	/**
	 * Order matters. Sub tasks start before the main copy, and a main-thread error is held until
	 * they have been waited for. Input, output and param are disposed only after that wait.
	 */
	public void run() {
		String executionId = param.getExecutionId();
		if (executionId != null) {
			SignalManager.registerBackTask(executionId);
		}
		try {
			param.getCounter().setStartTime(System.currentTimeMillis());
			param.getCounter().incThreadCount();
			startSubTasks();
			try {
				copy(output);
			} catch (Throwable e) {
				lastError = e;
			} finally {
				waitForSubTasks();
			}
			throwLastError();
		} finally {
			running = false;
			output.dispose();
			input.dispose();
			param.dispose();
			if (executionId != null) {
				SignalManager.unregisterTask(executionId);
			}
		}
	}

	private void startSubTasks() {
		DynamicObject trigger = param.getTrigger();
		// thread_ubound counts the calling thread: 4 gives 3 sub tasks, and 20 is capped to 16.
		int max = trigger == null ? 0 : D.i(trigger.get("thread_ubound")) - 1;
		// Rollback, batch mode, pushed data and a custom writer all run on the calling thread
		// alone.
		if (max <= 0 || customWriter || param.isRollbackOnError() || param.isBatchMode() || param.getPushedData() != null) {
			return;
		}
		for (int i = 0; i < Math.min(max, 16); i++) {
			// Counted before submitting, so waitForSubTasks cannot see zero while a task is still
			// queued.
			synchronized (this) {
				subTaskCount++;
			}
			SUB_TASK_QUEUE.submit(new SubTask());
		}
	}

	private final class SubTask implements LightTask {
		private final String id = UUID.randomUUID().toString();

		@Override
		public void run() {
			param.getCounter().incThreadCount();
			// Each sub task writes through its own output, which has no custom writer. It shares
			// the runner's input, mapping and counter.
			DataCopyOutput out = new DataCopyOutput(param);
			try {
				copy(out);
			} catch (Throwable e) {
				lastError = e;
			} finally {
				out.dispose();
				// Decrement and notify under the runner's monitor, which is what waitForSubTasks
				// waits on.
				synchronized (DataCopyRunner.this) {
					subTaskCount--;
					DataCopyRunner.this.notifyAll();
				}
			}
		}

		@Override
		public String getId() {
			return id;
		}
	}

	private synchronized void waitForSubTasks() {
		while (subTaskCount > 0) {
			try {
				// The timeout makes the count be re-checked at least once a second.
				wait(1000L);
			} catch (InterruptedException e) {
				// Interruption restores the flag and stops waiting, even with sub tasks still
				// running.
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	private void throwLastError() {
		Throwable e = lastError;
		if (e != null) {
			// Errors are rethrown as they are; other throwables go through D.e.
			if (e instanceof Error) {
				throw (Error) e;
			}
			throw D.e(e);
		}
	}

	/**
	 * Reads until the input runs out, another thread records an error, or cancellation is
	 * signalled. Rows are finished in read order.
	 */
	private void copy(DataCopyOutput out) {
		Counter counter = param.getCounter();
		// a batch writer gives a row its result ($action) only when it flushes the batch: such rows wait here
		boolean deferred = !customWriter && (param.isBatchMode() || param.supportsBizBatchAction());
		List<Object[]> pending = new ArrayList<Object[]>();
		while (lastError == null) {
			SignalManager.checkCancelSignal();
			Map<String, Object> src = input.read();
			if (src == null) {
				break;
			}
			LAST_ROW.set(src);
			Map<String, Object> tar = null;
			Throwable err = null;
			boolean writing = false;
			try {
				if (param.supportsFileCopy()) {
					DataCopyAttachment.handleAttachmentFile(param, src);
				}
				long start = System.currentTimeMillis();
				tar = mapping.translateAll(src);
				counter.incConvertTime(System.currentTimeMillis() - start);
				DataCopyOidLookup.restoreFromOidMapping(param, src, tar);
				// Ignored rows are never written; they are finished as NOP.
				if (MarkedReader.isIgnored(tar)) {
					tar.put("$action", SaveDataType.NOP);
				} else {
					writing = true;
					out.write(tar);
				}
			} catch (TaskCancelException e) {
				throw e;
			} catch (Throwable e) {
				err = e;
				// tar is null when translation failed, so a fresh map carries the failure.
				if (tar == null) {
					tar = new LinkedHashMap<String, Object>();
				}
				tar.put("$action", SaveDataType.FAILED);
				// An $error_message already set by the writer is kept.
				tar.putIfAbsent("$error_message", e.getMessage());
			}
			// && binds tighter than ||. A row is queued when deferred and either failed or still
			// unanswered, and always while earlier rows wait, so no row finishes ahead of one read
			// before it.
			if (deferred && (err != null || !tar.containsKey("$action")) || !pending.isEmpty()) {
				pending.add(new Object[] { src, tar, err });
				// Only a failure from write fails the whole waiting batch. A translation failure
				// fails just this row.
				drain(out, pending, writing ? err : null);
				if (err != null && param.isBreakOnError()) {
					break; // earlier rows still wait: the commit below writes and finishes them, then this row stops the run
				}
			} else {
				finish(out, src, tar, err);
			}
		}
		// Without deferral every row is already finished, and a commit failure propagates as is.
		if (!deferred) {
			out.commit();
			return;
		}
		try {
			out.commit();
		} catch (TaskCancelException e) {
			throw e;
		} catch (Throwable e) {
			// A failed final flush fails every row still waiting.
			drain(out, pending, e);
		}
		// Finishes the rows the final flush answered. Rows still without $action stay unfinished.
		drain(out, pending, null);
	}

	/** Finishes the waiting rows {src, tar, error} in order: all of them when their batch failed, else those the writer has answered. */
	@SuppressWarnings("unchecked")
	private void drain(DataCopyOutput out, List<Object[]> pending, Throwable batchError) {
		// Stops at the first unanswered row to keep read order.
		while (!pending.isEmpty() && (batchError != null || ((Map<String, Object>) pending.get(0)[1]).containsKey("$action"))) {
			Object[] p = pending.remove(0);
			Map<String, Object> tar = (Map<String, Object>) p[1];
			if (batchError != null) {
				tar.put("$action", SaveDataType.FAILED);
				tar.putIfAbsent("$error_message", batchError.getMessage());
			}
			// A row's own error takes precedence over the batch error.
			finish(out, (Map<String, Object>) p[0], tar, p[2] != null ? (Throwable) p[2] : batchError);
		}
	}

	/** Counts and logs one written row, then hands it to the collector; a thrown error goes by the error mode. */
	private void finish(DataCopyOutput out, Map<String, Object> src, Map<String, Object> tar, Throwable thrown) {
		Throwable err = thrown;
		SaveDataType action = actionOf(tar);
		// A failure the writer only reports becomes an error for the log and the collector. It
		// does not reach handleError, so it neither rolls back nor breaks the run.
		if (err == null && action == SaveDataType.FAILED && tar.get("$error_message") != null) {
			err = new HandledException(D.s(tar.get("$error_message")), null);
		}
		afterWrite(src, tar, action, err);
		if (collector != null) {
			collector.collect(src, tar, action, err);
		}
		if (thrown != null) {
			handleError(out, thrown, src, tar);
		}
	}

	/**
	 * Rollback mode rolls the output back and rethrows. Break mode logs and stops. Otherwise the
	 * error is logged and copying goes on.
	 */
	private void handleError(DataCopyOutput out, Throwable err, Map<String, Object> src, Map<String, Object> tar) {
		if (param.isRollbackOnError()) {
			out.rollback(err);
			throw D.e(err);
		}
		if (param.isBreakOnError()) {
			DataCopyTask.saveErrorLog(param, err, src, tar);
			throw new HandledException(err.getMessage(), err);
		}
		DataCopyTask.saveErrorLog(param, err, src, tar);
	}

	private static SaveDataType actionOf(Map<String, Object> tar) {
		Object a = tar.get("$action");
		if (a instanceof SaveDataType) {
			return (SaveDataType) a;
		}
		// A missing $action counts as SAVE. Any other value must be a SaveDataType name, or
		// valueOf throws.
		return a == null ? SaveDataType.SAVE : SaveDataType.valueOf(D.s(a));
	}

	private void afterWrite(Map<String, Object> src, Map<String, Object> tar, SaveDataType action, Throwable err) {
		Counter counter = param.getCounter();
		switch (action) {
		case NOP:
			counter.incIgnoredCount(1);
			break;
		case FAILED:
			counter.incFailedCount(1);
			break;
		// Cancelled rows are counted nowhere; every other action counts as success.
		case CANCELLED:
			break;
		default:
			counter.incSuccessCount(1);
		}
		// Rows ignored by MarkedReader are counted but leave no logs.
		if (action == SaveDataType.NOP && MarkedReader.isIgnored(tar)) {
			return;
		}
		if (param.getExecution() != null && param.isRecordOidLog()) {
			DataCopyOidLog.saveLog(param, src, tar, null);
		}
		// Oid mapping and timestamp progress are saved only for rows without an error.
		if (err == null) {
			DataCopyOidLookup.saveOidMapping(param, src, tar);
			Object ts = src.get("#_TS_STATUS");
			if (ts instanceof TimestampStatus) {
				((TimestampStatus) ts).saveLog(param, src);
			}
		}
		if (param.getTrigger() != null) {
			EventUtil.saveDcTriggerEventLog(err == null ? DataCopyEvent.Type.OnRowSuccess : DataCopyEvent.Type.OnRowFailed,
					param, src, tar, err);
		}
	}
}
