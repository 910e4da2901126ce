/*
 * Runs one comparison execution: the constructor loads the comparison and copy schemas and picks a
 * strategy. run then initialises that strategy, starts helper threads, executes the strategy on
 * the calling thread, waits for the helpers and rethrows the recorded error. The main thread and
 * the helpers all call compStrategy.execute on this same runner and share lastError, cancelSignal
 * and subTaskCount. Cleanup and task unregistration happen in run's finally block whatever the
 * outcome.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.datacomp.factory.StrategyFactory;
import kd.isc.iscb.platform.core.datacomp.param.DataCompParam;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.platform.core.datacomp.strategy.CompStrategy;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.task.TaskWorker;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;

public class DataCompRunner  {
	

	private CompStrategy compStrategy;
	private DataCompParam param;
	private DataCompInput compInput;
	private volatile boolean running = true;
	private final static int MIN_BATCH = 50;

	private volatile Throwable lastError;
	
	
	private volatile TaskCancelException cancelSignal;

	DataCompRunner(DynamicObject execution) {
		DynamicObject comp = DataCompSchema.get(execution.getLong("data_comp_id")); 
		DynamicObject schema = DataCopySchema.get(comp.getLong("data_copy_id")); 
		this.param = new DataCompParam(execution,schema);
		this.compInput = new DataCompInput(param);
		this.compStrategy = this.getStrategy();
		
	}

	public boolean isRunning() {
		return running;
	}

	public void run() {
		String executionId = param.getExecutionId();
		try {
			SignalManager.registerBackTask(executionId);
			param.getDataCopyParam().getCounter().setStartTime(System.currentTimeMillis());
			// 初始化策略
			compStrategy.init(compInput);
			// 先提交任务到线程池，不存在阻塞
			startSubTasks();
			// 运行主任务，如果是大任务，会阻塞直到各子任务完成
			doMainTask();
			// 有异常则抛出
			throwLastError();
		} finally {
			running = false;
			dispose();
			SignalManager.unregisterTask(executionId);
		}
	}

	/**
	 * 主任务需要catch自己的异常
	 */
	private void doMainTask() {
		// Errors are stored rather than thrown so the finally still waits for helpers; a
		// cancellation is also kept in cancelSignal so helpers polling checkCancelSignal stop too.
		try {
			this.doComp();
		} catch (Throwable e) {
			lastError = e;
			if (e instanceof TaskCancelException)
				cancelSignal = (TaskCancelException) e;
			return;
		} finally {
			// 如果有子任务执行，阻塞直到完成。
			this.waitForSubTasks();
		}
	}

	private void doComp() {
		compStrategy.execute(this);
	}

	/** 启动子任务，注意数量与分组大小要匹配 */
	private void startSubTasks() {
		// Totals from 0 to MIN_BATCH run on the main thread alone; otherwise one helper starts per
		// 50 rows, rounded up and capped at 10, so 120 rows start 3 helpers and 2000 start 10. A
		// negative total starts all 10.
		int count = param.getCounter().getTotal_count();
		if (count >= 0 && count <= MIN_BATCH)
			return; // 小任务不启用其它线程
		int max = 10;
		if (count > 0)
			max = Math.min(max, (count + MIN_BATCH - 1) / MIN_BATCH);
		for (int i = 0; i < max; i++) {
			// subTaskCount is raised before submission so waitForSubTasks still waits for helpers
			// that have not started yet.
			synchronized (this) {
				subTaskCount++;
			}
			SUB_TASK_QUEUE.submit(new SubTask());
		}
	}

	private void throwLastError() {
		Throwable e = lastError;
		if (e == null) {
			return;
		}
		// Errors are rethrown unchanged; other throwables go through D.e before being thrown.
		if (e instanceof Error)
			throw (Error) e;
		throw D.e(e);
	}

	public DataCompParam getParam() {
		return this.param;
	}

	/**
	 * Each helper runs the same strategy alongside the main thread; a failure overwrites
	 * lastError, so only the last recorded error is rethrown.
	 */
	private final class SubTask implements LightTask {
		private String id = UUID.randomUUID().toString();

		@Override
		public void run() {
			incSubTaskCount();
			try {
				doComp();
			} catch (Throwable e) {
				lastError = e;
				return;
			} finally {
				decSubTaskCount();
			}
		}

		@Override
		public String getId() {
			return id;
		}
	}

	/**
	 * Once any thread has seen cancellation, each later caller gets the cached exception without
	 * SignalManager being asked again.
	 */
	public void checkCancelSignal() {
		TaskCancelException e = cancelSignal;
		if (e != null)
			throw e;
		try {
			SignalManager.checkCancelSignal();
		} catch (TaskCancelException err) {
			cancelSignal = err;
			throw err;
		}
	}

	private synchronized void incSubTaskCount() {
		param.getDataCopyParam().getCounter().incThreadCount();
	}

	private synchronized void decSubTaskCount() {
		this.subTaskCount--;
		notifyAll();
	}

	private int subTaskCount = 0;

	/**
	 * Wakes at least once a second to poll for cancellation while helpers remain; an interrupt
	 * restores the flag and stops waiting even if helpers are still running.
	 */
	private synchronized void waitForSubTasks() { // 阻塞等待子任务
		while (subTaskCount > 0) {
			try {
				wait(1000L);
				try {
					if (cancelSignal == null)
						SignalManager.checkCancelSignal();
				} catch (TaskCancelException err) {
					cancelSignal = err;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	private void dispose() {
		this.compStrategy.dispose();
		this.compInput.dispose();
	}


	private static final TaskWorker SUB_TASK_QUEUE = new TaskWorker("ISC" + "_SUB_TASK_WORKER_CONTRAST", 32);
	
	/**
	 * 获取具体策略的实现
	 */
	private CompStrategy getStrategy() {
		return StrategyFactory.getService(this.param.getStrategy());
	}


}
