/*
 * Stores each message that arrives from a message queue server and then processes it
 * asynchronously. handleMessage decodes the bytes, restores the request context, inserts a row in
 * state R into t_iscb_mq_data_received and updates consumption statistics. If the server is
 * licensed, it then submits an InitiateTask, which parses the full text, routes it and writes the
 * final state and disposal time back to the same row by id. Without a license the row is saved
 * directly as F with the reason and no task is submitted. The static handleMessage is also used by
 * MsgRehandleTask to run the same routing on a stored record.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.trace.TraceTask;

/**
 *         <p>
 *         消息接收器，用于接收消息队列服务器的消息
 *         </p>
 */
public final class MessageReceiver {
	private static final String STATE_FIELD = "fstate";
	static {
		Functions.init();
	}

	/**
	 * Filled lazily by getMsgTable and reused for every message. It is volatile so a table set on
	 * one receiving thread is seen by others.
	 */
	private volatile Table msgTable;

	/**
	 * Context of the thread that built the receiver. Each message passes it to server.getContext
	 * to obtain the context to run under.
	 */
	private RequestContext ctx;

	private String topic;

	private Charset charset;

	private long subscriber;

	private long mqServer;

	/**
	 * Compiled once in the constructor and shared by every task this receiver submits. When null,
	 * messages are parsed as JSON.
	 */
	private Script parseScript;

	private String msgDigestScript;
	private MessageQueueServer server;


	public MessageReceiver(String topic, long subscriber,
			MessageQueueServer messageQueueServer, long mqServer,
			Charset charset, String parseScript, String msgDigestScript) {
		ctx = RequestContext.get();
		this.topic = topic;
		this.subscriber = subscriber;
		this.mqServer = mqServer;
		this.charset = charset;
		this.parseScript = parseScript == null ? null : Script
				.compile(parseScript);
		this.msgDigestScript = msgDigestScript;
		this.server = messageQueueServer;
	}

	public MessageQueueServer getMessageQueueServer() {
		return server;
	}

	/**
	 * 处理器处理消息的具体实现 <br/>
	 * 1.存储消息<br/>
	 * 2.异步触发消息
	 * 
	 * @param data
	 *            消息内容
	 */
	public void handleMessage(byte[] data) {
		String message = new String(data, charset);
		// The context must be restored before any database or ID-service call below, because those
		// run under it.
		final RequestContext ctx = server.getContext(this.ctx, message);
		RequestContextCreator.restoreForMQ(ctx);
		final Table table = getMsgTable();
		final boolean hasLicense = IscLicenseUtil.mqHasLicense(mqServer);
		// The row is inserted before the task is submitted because InitiateTask loads the record
		// by this fid and later updates it.
		final Map<String, Object> map = prepareForSave(message, hasLicense);
		saveData(table, map);
		IscRuntimeInfo info = IscRuntimeInfo.get();
		info.addMqConsumedBytes(data.length);
		info.incMqConsumedCount();
		// 有许可时才异步触发消息处理
		if (hasLicense) {
			TraceStack.traceMQ(topic, new TraceTask() {
				@Override
				public void run() {
					LightTaskManager.submit(new InitiateTask(table, mqServer,
							subscriber, topic, parseScript, map));
				}
			});
		}
	}

	/**
	 * Inserts through its own connection, which is closed in finally. The insert therefore does
	 * not depend on any outer transaction of the caller.
	 */
	private void saveData(Table table, Map<String, Object> data) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			TableUtil.insert(cn, table, data);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private Map<String, Object> prepareForSave(String message, boolean hasLicense) {
		Map<String, Object> map = new HashMap<String, Object>();
		final long id = IDService.get().genLongId();
		map.put("fid", id);
		map.put(STATE_FIELD, "R");
		map.put("freceived_time", new Timestamp(System.currentTimeMillis()));
		map.put("fmessage_server", mqServer);
		map.put("fmessage_queue", subscriber);
		// Keeps a short preview: for a 100-character message min(98, 50) = 50, so the first 50
		// characters plus "..". A 10-character message keeps 8 characters plus "..". A 1-character
		// message gives max(0, -1) = 0, so only "..". The full text goes to fdata_tag.
		map.put("fdata", message.substring(0, Math.max(0, Math.min(message.length() - 2, 50)))
				+ "..");
		map.put("fdata_tag", message);
		map.put("freceiver_server", NetUtil.getServerId());
		map.put("fmsg_digest", MQUtil.parseMsgDigest(message, msgDigestScript));
		// An unlicensed message is still stored, but as failed, overriding the R state set above.
		if (!hasLicense) {
			map.put(STATE_FIELD, "F");
			map.put("fstack_trace", "无许可");
		}
		return map;
	}


	private Table getMsgTable() {
		Table table = msgTable;
		if (table != null) {
			return table;
		}
		msgTable = table = SelfConnectionFactory
				.getTable("t_iscb_mq_data_received");
		return table;
	}

	/**
	 * @Description 初始化任务
	 */
	private static final class InitiateTask implements LightTask {
		private String msgData;

		private long id;

		private String topic;

		private Table msgTable;

		private Script parseScript;

		private long mqServer;

		private long subscriber;

		/**
		 * Takes the full message text from fdata_tag and the record id from fid in the map that
		 * was saved, so the task works on exactly the stored row.
		 */
		private InitiateTask(Table table, long mqServer, long subscriber,
				String topic, Script parseScript, Map<String, Object> map) {
			this.msgData = (String) map.get("fdata_tag");
			this.id = D.l(map.get("fid"));
			this.msgTable = table;
			this.topic = topic;
			this.parseScript = parseScript;
			this.mqServer = mqServer;
			this.subscriber = subscriber;

		}

		public String getId() {
			return String.valueOf(id);
		}

		@Override
		public String toString() {
			return topic + "@" + id;
		}

		/**
		 * Any Throwable from parsing, loading or routing is caught and recorded as state F on the
		 * row instead of propagating to LightTaskManager.
		 */
		@Override
		public void run() {
			try {
				MessageQueueManager.get(mqServer);
				Object data = parseData();

				DynamicObject obj = BusinessDataServiceHelper.loadSingle(id,
						"isc_mq_data_received");
				boolean handled = handleMessage(obj, subscriber, data);

				// S means at least one route accepted the message; N means it was parsed but no
				// service flow, data copy trigger, API or business subscriber matched.
				updateState(msgTable, prepareSuccessStateData(id, handled));
			} catch (Throwable e) {
				updateState(msgTable, prepareErrorStateData(id, e));
			}
		}

		private Object parseData() {
			Object data;
			if (parseScript == null) {
				data = Script.parseJson(msgData);
			} else {
				Map<String, Object> ctx = new HashMap<String, Object>();
				ctx.put("$data", msgData);
				data = parseScript.eval(ctx);
			}
			return data;
		}

		private Map<String, Object> prepareErrorStateData(long id, Throwable e) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("fid", id);
			data.put("fdisposed_time", new Timestamp(System.currentTimeMillis()));
			data.put(STATE_FIELD, "F");
			String s = StringUtil.toString(e);
			// Same shortening as the message preview: at most 50 characters of the exception text
			// plus "..", with the full text kept in fstack_trace_tag.
			data.put("fstack_trace", s.substring(0, Math.min(s.length() - 2, 50))
					+ "..");
			data.put("fstack_trace_tag", s);
			return data;
		}

		private void updateState(Table table, Map<String, Object> data) {
			Connection cn = TX.getConnection("ISCB", false);
			try {
				TableUtil.update(cn, table, data);
			} finally {
				DbUtil.close(cn, true);
			}
		}

		private Map<String, Object> prepareSuccessStateData(long id,
				boolean handled) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("fid", id);
			data.put("fdisposed_time", new Timestamp(System.currentTimeMillis()));
			if (handled) {
				data.put(STATE_FIELD, "S");
			} else {
				data.put(STATE_FIELD, "N");
			}
			return data;
		}
	}

	/**
	 * Runs routing inside a trace of type XMQC keyed by the record's number and id. It unboxes the
	 * Boolean that innerHandleMessage returns.
	 */
	static boolean handleMessage(final DynamicObject dataReceived,
			final long subscriber, final Object data) {
		String number = MQUtil.getNumber(dataReceived);
		long id = dataReceived.getLong("id");
		return (Boolean) TraceStack.run(TraceType.XMQC, number, id, new TraceTask() {
			@Override
			public Object invoke() {
				return innerHandleMessage(subscriber, data);
			}
		});
	}
	
	/**
	 * Tries the targets in a fixed order and stops at the first that starts anything: service
	 * flows, data copy tasks, API calls, business tasks. A message that starts a flow is never
	 * copied or sent to APIs. A non-list payload is wrapped as a one-element list, but invokeApi
	 * receives the unwrapped data.
	 */
	private static boolean innerHandleMessage(long subscriber, final Object data) {
		List<Map<String, Object>> list = (List<Map<String, Object>>) (data instanceof List ? data
				: Collections.singletonList(data));

		// 执行流程
		List<Long> releaseSfIds = TaskUtil.startSfTasks(subscriber, list);
		if (releaseSfIds.size() > 0) {
			return true;
		}

		// 执行同步
		List<DynamicObject> dcTasks = TaskUtil
				.startDcTasks(subscriber, list);
		if (dcTasks.size() > 0) {
			return true;
		}

		// 调用接口
		List<Object> invokeResults = TaskUtil.invokeApi(subscriber, data);
		if (invokeResults.size() > 0) {
			return true;
		}

		// 执行处理
		List<DynamicObject> bizTasks = TaskUtil.startBizTasks(subscriber, list);
		if (bizTasks.size() > 0) {
			return true;
		}
		return false;
	}
}
