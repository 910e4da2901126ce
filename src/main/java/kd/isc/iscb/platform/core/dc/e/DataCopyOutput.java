/*
 * Routes copied rows to one target writer chosen lazily from the consumer settings, and retries
 * writes that fail with a database deadlock message. Each write also adds load time and serialized
 * size to the consumer's counter and, for non-queue writers built here, bumps the runtime write
 * and failure counts. The writer is built on the first prepare or write unless one is passed to
 * the constructor. Commit, rollback and dispose forward to it under the object lock.
 */
package kd.isc.iscb.platform.core.dc.e;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectWriter;

public class DataCopyOutput {

	private DataCopyConsumer param;
	private volatile ObjectWriter<Map<String, Object>> writer;
	private IscRuntimeInfo info = IscRuntimeInfo.get();
	/**
	 * Set only by createWriter, so it stays false for a writer passed to the constructor and for
	 * message-queue writers.
	 */
	private volatile boolean needsRPC = false;

	public DataCopyOutput(DataCopyConsumer param) {
		this(param, null);
	}

	public DataCopyOutput(DataCopyConsumer param, ObjectWriter<Map<String, Object>> writer) {
		this.param = param;
		this.writer = writer;
	}

	public void write(Map<String, Object> data) {
		prepare();
		long beforeWriteTick = System.currentTimeMillis();
		try {
			writeAndIncCounter(data);
		} finally {
			param.getCounter().incLoadTime(System.currentTimeMillis() - beforeWriteTick);
			// Sits in finally, so failed writes are still counted; the size is the UTF-8 length of
			// the row's JSON form.
			param.getCounter().incLoadBytes(JSON.toJSONString(data).getBytes(StandardCharsets.UTF_8).length);
		}
	}

	/**
	 * Counts one total per call however many deadlock retries happen inside; a failure is counted
	 * before the error is rethrown.
	 */
	private void writeAndIncCounter(Map<String, Object> data) {
		try {
			writeAndHandleDeadLock(data);
		} catch (Throwable e) {
			if (needsRPC) {
				info.incDataCopyWriteFailedCount();
			}
			throw e;
		} finally {
			if (needsRPC) {
				info.incDataCopyWriteTotalCount();
			}
		}
	}

	private static Random rnd = new Random();

	/**
	 * Allows three retries, so at most four attempts. Each wait is 500 to 5499 ms, since
	 * nextInt(5000) yields 0 to 4999. The fourth deadlock makes count 4, which fails the check and
	 * is rethrown.
	 */
	private void writeAndHandleDeadLock(Map<String, Object> data) {
		int count = 0;
		while (true) {
			try {
				writer.write(data);
				return;
			} catch (Exception e) {
				if (isDeadLock(e) && ++count <= 3) {
					D.sleep(rnd.nextInt(5000) + 500);
					continue;
				}
				throw e;
			}
		}
	}

	/**
	 * Walks the cause chain and stops with false at the first throwable with no message, so a
	 * deadlock message below such a cause is not found.
	 */
	private boolean isDeadLock(Exception e) {
		Set<Throwable> errors = new HashSet<Throwable>(16);
		for (Throwable err = e; err != null; err = err.getCause()) {
			if (!errors.add(err)) { // cycle in the cause chain
				return false;
			}
			String message = err.getMessage();
			if (message == null) {
				return false;
			}
			if (message.contains("Deadlock found")) {
				return true;
			}
		}
		return false;
	}

	public synchronized void prepare() {
		// Checked under the lock so concurrent first writes build only one writer.
		if (this.writer == null) {
			long beforeWriteTick = System.currentTimeMillis();
			try {
				createWriter();
			} finally {
				param.getCounter().incLoadTime(System.currentTimeMillis() - beforeWriteTick);
			}
		}
	}

	private void createWriter() {
		needsRPC = true;
		// The first matching branch wins: queue, handler class, script, batch mode, table, entity,
		// then service. Batch mode therefore takes precedence over table, entity and service
		// targets.
		if (param.targetToMQ()) {
			writer = prepareMQueueWriter();
			needsRPC = false;
		} else if (param.getTargetDataHandler() != null) {
			writer = prepareDataHandlerWriter();
		} else if (param.getTargetDataScript() != null) {
			writer = prepareTargetScriptWriter();
		} else if (param.isBatchMode()) {
			writer = new DataBatchWriter(param);
		} else if (param.targetIsTable()) {
			writer = new DataRowWriter(param);
		} else if (param.targetIsEntity()) {
			writer = prepareBizObjectWriter();
		} else if (param.targetIsService()) {
			writer = prepareServicetWriter();
		} else {
			throw new UnsupportedOperationException("不支持目标单类型（" + param.getTargetSchema().get("type") + "），可以通过配置目标处理类或处理脚本来使用该类型目标单");
		}
	}

	private ObjectWriter<Map<String, Object>> prepareMQueueWriter() {
		// Single-transaction mode is rejected here. Among the branches shown, only the batch and
		// row writers accept it.
		if (!param.isRollbackOnError()) {
			if (param.targetIsMQS()) {
				return new MMQueueWriter(param);
			} else {
				return new MQueueWriter(param);
			}
		} else {
			throw new UnsupportedOperationException("消息队列输出暂不支持单事务模式。");
		}
	}

	private AbstractWriter prepareTargetScriptWriter() {
		if (!param.isRollbackOnError()) {
			if (param.isBatchMode()) {
				return new DataBatchScriptWriter(param);
			} else {
				return new TargetScriptWriter(param);
			}
		} else {
			throw new UnsupportedOperationException("数据处理脚本不支持单事务模式。");
		}
	}

	private ServiceWriter prepareServicetWriter() {
		// Service targets, like entity targets, may not have entry tables.
		if (param.getTargetEntryTables().size() == 0) {
			if (!param.isRollbackOnError()) {
				return new ServiceWriter(param);
			} else {
				throw new UnsupportedOperationException("目标单是服务时不支持单个事务模式。");
			}
		} else {
			throw new UnsupportedOperationException("目标单不支持服务与分录表混用！");
		}
	}

	private DataHandlerWriter  prepareDataHandlerWriter() {
		if (!param.isRollbackOnError()) {
			return new DataHandlerWriter(param);
		} else {
			throw new UnsupportedOperationException("数据处理类不支持单个事务模式。");
		}

	}

	private ObjectWriter<Map<String, Object>> prepareBizObjectWriter() {
		if (param.getTargetEntryTables().size() == 0) {
			if (!param.isRollbackOnError()) {
				if (param.supportsBizBatchAction()) {
					return new BizBatchWriter(param);
				} else {
					return new BizObjectWriter(param);
				}
			} else {
				throw new UnsupportedOperationException("目标单是实体时不支持单个事务模式。");
			}
		} else {
			throw new UnsupportedOperationException("目标单不支持单据对象与分录表混用！");
		}
	}

	public synchronized void commit() {
		if (writer != null)
			writer.commit();
	}

	/**
	 * Reports true when no writer was ever created.
	 */
	public synchronized boolean rollback(Throwable error) {
		if (writer != null)
			return writer.rollback(error);
		else
			return true;
	}

	public synchronized void dispose() {
		DbUtil.close(writer);
	}
}
