/*
 * Publishes records written to it onto a message queue server, keeping each thread's pending
 * records in a thread-local map with one list per writer instance. write adds a record and flushes
 * once the list reaches batchSize, and commit flushes whatever is left. A flush marks every
 * pending record's $action as FAILED, serializes and publishes the list, marks the records
 * UNKNOWN, and always empties the list. Serialization uses the publisher's format script when one
 * is configured, otherwise JSON with target metadata added to each record. close and
 * disposeForMultiTopicMode throw if records are still pending and drop the thread-local map.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectWriter;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

public class MQueueWriter implements ObjectWriter<Map<String, Object>> {

	/**
	 * Key written into each caller record to report its publish outcome; dup strips it before
	 * serialization.
	 */
	private static final String ACTION = "$action";
	private DynamicObject publisher;
	private DataCopyConsumer param;
	private Script formatScript;
	private MessageQueueServer server;
	private int batchSize;
	private boolean isArray;

	// threadLocal for each writer Instance:
	private static ThreadLocal<Map<MQueueWriter, List<Map<String, Object>>>> batchCache = new ThreadLocal<Map<MQueueWriter, List<Map<String, Object>>>>();
	/**
	 * Initial capacity of the per-thread map; in close, a value of 1 selects the single-topic
	 * checks.
	 */
	private int topicCount;

	static {
		// Runs once when the class loads, before any constructor can compile a format script.
		Functions.init();
	}

	MQueueWriter(DataCopyConsumer param, DynamicObject publisher, int topicCount) {
		this.param = param;
		this.publisher = publisher;
		this.topicCount = topicCount;
		this.server = MessageQueueManager.get(publisher.getLong("group_id"));
		this.isArray = this.publisher.getBoolean("multi_line");
		// Only multi-line publishers batch; otherwise each record is published alone, so a
		// consumer batch size of 200 with multi_line false gives 1.
		this.batchSize = isArray ? param.getBatchSize() : 1;
		compileFormatScript();
	}

	MQueueWriter(DataCopyConsumer param) {
		// Single-topic form: the publisher is the consumer's own publisher queue and topicCount is
		// 1.
		this(param, param.getPublisherQueue(), 1);
	}

	/**
	 * format_script_tag takes precedence over format_script; if both are null, formatScript stays
	 * null and serialize falls back to plain JSON.
	 */
	private void compileFormatScript() {
		String text = D.s(publisher.get("format_script_tag"));
		if (text == null) {
			text = D.s(publisher.get("format_script"));
		}
		if (text != null) {
			formatScript = Script.compile(text);
		}
	}

	public void write(Map<String, Object> record) {
		List<Map<String, Object>> batch = getBatch();
		batch.add(record);
		// With batchSize 1, every write publishes at once.
		if (batch.size() >= batchSize) {
			flush();
		}
	}

	private void flush() {
		List<Map<String, Object>> batch = getBatch();
		if (batch.size() == 0) {
			return;
		}

		try {
			// Marking FAILED first means the records stay FAILED if publish throws; the finally
			// block still empties the list, so the next flush does not send them again.
			presetFailed();
			publish(batch);
			setSuccess(batch);
		} finally {
			batch.clear();
		}
	}

	private void publish(List<Map<String, Object>> batch) {
		String json = serialize(batch);
		String data_producer = getDataProducer(param);
		MQUtil.publish(json, server, publisher, data_producer);
	}

	public static String getDataProducer(DataCopyConsumer param) {
		return param.getDataProducerDesc();
	}

	private void setSuccess(List<Map<String, Object>> batch) {
		for (Map<String, Object> data : batch) {
			data.put(ACTION, SaveDataType.UNKNOWN);
		}
	}

	/**
	 * The per-thread map is created lazily and keyed by writer instance, so several writers on one
	 * thread keep separate lists.
	 */
	private List<Map<String, Object>> getBatch() {
		Map<MQueueWriter, List<Map<String, Object>>> cache = batchCache.get();
		if (cache == null) {
			cache = new HashMap<MQueueWriter, List<Map<String, Object>>>(topicCount);
			batchCache.set(cache);
		}
		List<Map<String, Object>> list = cache.get(this);
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
			cache.put(this, list);
		}
		return list;
	}

	private void presetFailed() {
		List<Map<String, Object>> batch = getBatch();
		for (Map<String, Object> data : batch) {
			data.put(ACTION, SaveDataType.FAILED);
		}
	}

	private String serialize(List<Map<String, Object>> batch) {
		// A format script takes precedence over array mode; outside array mode only the first
		// record is used, which is the whole batch since batchSize is 1.
		if (formatScript != null) {
			return formatByScript(batch);
		}
		if (isArray) {
			return formatArray(batch);
		}
		return Json.toString(dup(batch.get(0)), true);
	}

	private String formatArray(List<Map<String, Object>> batch) {
		ArrayList<Map<?, ?>> list = new ArrayList<Map<?, ?>>(batch.size());
		for (Map<String, Object> item : batch) {
			list.add(dup(item));
		}
		return Json.toString(list, true);
	}

	private String formatByScript(List<Map<String, Object>> batch) {
		Map<String, Object> ctx = new HashMap<String, Object>();
		// $data is the whole list in multi-line mode and the single record otherwise; a non-String
		// script result is JSON-encoded.
		ctx.put("$data", isArray ? batch : batch.get(0));
		Object value = formatScript.eval(ctx);
		if (value instanceof String) {
			return (String) value;
		}
		return Json.toString(value, true);
	}

	private Map<?, ?> dup(Map<String, Object> o) {
		// Copies the record so removing $action does not change the caller's map; LinkedHashMap
		// keeps the source key order, then appends the four target metadata keys.
		Map<String, Object> map = new LinkedHashMap<String, Object>(o.size() + 10);
		map.putAll(o);
		map.remove(ACTION);
		map.put("$actions", param.getTargetActions());
		map.put("$data_handler", param.getTargetDataHandler());
		map.put("$meta_type", param.getTargetSchema().get("type"));
		map.put("$meta_name", param.getTargetSchema().get("full_name"));
		return map;
	}

	public void close() {
		Map<MQueueWriter, List<Map<String, Object>>> cache = batchCache.get();
		if (cache == null) {
			return;
		}
		// Removes this writer's list; a non-empty list means neither commit nor rollback emptied
		// it, which ends in the exception below.
		List<Map<String, Object>> batch = cache.remove(this);
		if (batch.isEmpty()) {
			// In single-topic mode the whole thread map is dropped, and any remaining entry means
			// another writer was used on this thread.
			if (topicCount == 1) {
				// 此处逻辑是为了做兼容性检查：明确要求单topic模式下，同一个输出线程不应该有 != this的其他MQueueWriter对象。
				// 由于close一般在finally中调用，因此此处逻辑直接执行了batchCache.remove()的逻辑。
				batchCache.remove();
				if (!cache.isEmpty()) {
					throw new IscBizException("调用者的调用方式不正确，当前是单主题模式，但当前线程存在多个输出实例。");
				}
			}
			return;
		}

		throw new IscBizException("关闭前必须调用 commit 或 rollback。");
	}

	/**
	 * Multi-topic cleanup: clears the thread-local first, then fails if any writer on this thread
	 * was not closed.
	 */
	static void disposeForMultiTopicMode() {
		Map<MQueueWriter, List<Map<String, Object>>> cache = batchCache.get();
		batchCache.remove();
		if (!cache.isEmpty()) {
			throw new IscBizException("调用者的调用方式不正确，当前是多主题模式，但部分输出实例未正确关闭。");
		}
	}

	public void commit() {
		flush();
	}

	public boolean rollback(Throwable cause) {
		// Logs every pending record with the cause through the consumer's error log, discards them
		// without publishing, and returns false.
		List<Map<String, Object>> batch = getBatch();
		for (Map<String, Object> target : batch) {
			param.saveTargetErrorLog(cause, target);
		}
		batch.clear();
		return false;
	}

}
