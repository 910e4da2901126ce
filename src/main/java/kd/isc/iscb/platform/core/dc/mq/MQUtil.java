/*
 * Publishes messages to a queue server while recording each one in isc_mq_data_published, and
 * retries failed sends and receives. publish builds and saves the record, then sends the full text
 * inside a trace scope labelled by the message digest. republish reloads a record, raises its
 * retry count, resets its state, and sends the stored full text again. reconsume marks a received
 * record for retry and hands it to a MsgRehandleTask along with the subscriber's topic and parse
 * script. Every send that reaches the server updates the runtime byte and message counters.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

public class MQUtil {
	private static final String ENTITY_ISC_MQ_PUBLISHER = "isc_mq_publisher";
	private static final String ENTITY_ISC_MQ_SUBSCRIBER = "isc_mq_subscriber";
	private static final String ENTITY_ISC_MQ_DATA_RECEIVED = "isc_mq_data_received";
	private static final String ENTITY_ISC_MQ_DATA_PUBLISHED = "isc_mq_data_published";
	private static final String STACK_TRACE_TAG = "stack_trace_tag";
	private static final String STACK_TRACE = "stack_trace";
	private static final String STATE = "state";
	private static final String RETRY_COUNT = "retry_count";

	/**
	 * Returns the generated record id. The record is saved inside the trace task before sending,
	 * so it exists even when the send throws.
	 */
	public static long publish(String s, MessageQueueServer server, DynamicObject publisher, String data_producer) {
		final DynamicObject msg = createData(s, server.getConfig(), publisher, data_producer);
		final long id = msg.getLong("id");
		TraceStack.run(TraceType.XMQP, getNumber(msg), id, new TraceTask() {
			@Override
			public void run() {
				Util.save(msg);
				innerPublish(s, server, publisher, id);
			}
		});
		return id;
	}

	private static void innerPublish(String messageTag, MessageQueueServer server, DynamicObject publisher, long dataId) {
		// The payload is encoded with the publisher's charset, and both bytes and charset go to
		// PublishedMessage.
		Charset charset = Charset.forName(publisher.getString("charset"));
		byte[] data = messageTag.getBytes(charset);
		PublishedMessage msg = new PublishedMessage(dataId, data, charset);
		// A disabled publisher marks the message failed and returns before the server is called,
		// so the counters are not updated.
		if (!publisher.getBoolean("enable")) {
			msg.setFailed(new KDBizException(publisher.getString("number") + ":发布主题未启用，发送失败"));
			return;
		}
		// The topic is the publisher's number.
		String topic = D.s(publisher.getString("number"));
		try {
			server.publish(topic, msg);
		} finally {
			refreshCounter(data);
		}
	}

	private static void refreshCounter(byte[] data) {
		IscRuntimeInfo info = IscRuntimeInfo.get();
		info.addMqPublishedBytes(data.length);
		info.incMqPublishedCount();
	}

	/**
	 * Ids are processed in list order; an exception on one stops the rest.
	 */
	public static void republish(final List<Object> dataIds) {
		for (Object dataId : dataIds) {
			republish(dataId);
		}
	}

	public static void republish(Object dataId) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(dataId,ENTITY_ISC_MQ_DATA_PUBLISHED);
		republish(obj);
	}

	/**
	 * The record is saved with its new state before the send, so a failing send still leaves the
	 * retry count raised.
	 */
	public static void republish(DynamicObject obj) {
		updateObjForRepublish(obj);
		doRepublish(obj);
	}

	public static void doRepublish(DynamicObject obj) {
		// Server and publisher are resolved from ids stored on the record. data_tag holds the full
		// text, while data holds at most 50 characters.
		final MessageQueueServer server = MessageQueueManager.get(obj.getLong("message_server_id"));
		final DynamicObject publisher = BusinessDataServiceHelper.loadSingle(obj.getLong("message_queue_id"),ENTITY_ISC_MQ_PUBLISHER);
		TraceStack.run(TraceType.XMQP2, getNumber(obj), obj.getLong("id"), new TraceTask() {

			@Override
			public void run() {
				innerPublish(obj.getString("data_tag"), server, publisher, obj.getLong("id"));
			}
		});
	}

	public static void reconsume(final List<Object> dataIds) {
		for (Object dataId : dataIds) {
			reconsume(dataId);
		}
	}

	private static void reconsume(Object dataId) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(dataId,ENTITY_ISC_MQ_DATA_RECEIVED);
		reconsumeHelp(obj);
	}

	/**
	 * parse_script_tag is preferred, falling back to parse_script when D.s yields null. The task
	 * is submitted to LightTaskManager only after the record is saved with state "R".
	 */
	public static void reconsumeHelp(DynamicObject obj) {
		updateObjForReconsume(obj);
		DynamicObject subscriber = BusinessDataServiceHelper.loadSingle(obj.getLong("message_queue_id"),ENTITY_ISC_MQ_SUBSCRIBER);
		String topic = subscriber.getString("number");
		String script = D.s(subscriber.get("parse_script_tag"));
		if (script == null) {
			script = D.s(subscriber.get("parse_script"));
		}
		LightTaskManager.submit(new MsgRehandleTask(obj, subscriber, topic, script));
	}

	/**
	 * Clearing both stack trace fields drops the error from the previous attempt before the retry.
	 */
	private static DynamicObject updateObjForReconsume(DynamicObject obj) {
		obj.set(RETRY_COUNT, obj.getInt(RETRY_COUNT) + 1);
		obj.set(STATE, "R");
		obj.set(STACK_TRACE, null);
		obj.set(STACK_TRACE_TAG, null);
		Util.save(obj);
		return obj;
	}

	/**
	 * Publish time and server are reset to now and this node, and the state goes back to "C", the
	 * same state a new record gets in createData.
	 */
	private static DynamicObject updateObjForRepublish(DynamicObject obj) {
		obj.set(RETRY_COUNT, obj.getInt(RETRY_COUNT) + 1);
		obj.set("published_time", new Timestamp(System.currentTimeMillis()));
		obj.set("publisher_server", NetUtil.getServerId());
		obj.set(STACK_TRACE, null);
		obj.set(STACK_TRACE_TAG, null);
		obj.set(STATE, "C");
		Util.save(obj);
		return obj;
	}

	private static DynamicObject createData(String s, DynamicObject server, DynamicObject publisher, String data_producer) {
		// The id is generated here so publish can use it for the trace and its return value before
		// the record is saved.
		long id = IDService.get().genLongId();
		DynamicObject bo = BusinessDataServiceHelper.newDynamicObject("isc_mq_data_published");
		bo.set("id", id);
		bo.set(STATE, "C");
		bo.set("published_time", new Timestamp(System.currentTimeMillis()));
		bo.set("message_server", server);
		bo.set("message_queue", publisher);
		// data keeps a 50-character summary for display; data_tag keeps the full text used by
		// republish.
		bo.set("data", StringUtil.trim(s, 50));
		bo.set("data_tag", s);
		bo.set("publisher_server", NetUtil.getServerId());
		bo.set("data_producer", data_producer);
		bo.set("msg_digest", parseMsgDigest(s, publisher.getString("msg_digest")));
		return bo;
	}

	/**
	 * Label for the trace: the digest when present, otherwise the truncated data.
	 */
	static String getNumber(DynamicObject msg) {
		String s = D.s(msg.getString("msg_digest"));
		if (s == null) {
			s = msg.getString("data");
		}
		return s;
	}

	/**
	 * Empty data gives a single space. With no digest template, the first 100 characters of the
	 * data are used. Otherwise the data is parsed as JSON, exposed as $data, and the template is
	 * translated against it. Any failure returns the exception text, cut to 100 characters the
	 * same way.
	 */
	public static Object parseMsgDigest(String msgData, String msgDigest) {
		if (StringUtil.isEmpty(msgData)) {
			return " ";
		}
		if (StringUtil.isEmpty(msgDigest)) {
			return StringUtil.trim(StringUtil.trim(msgData, 100), " ");
		}
		try {
			Map<String, Object> ctx = new HashMap<String, Object>(1);
			ctx.put("$data", Json.toObject(msgData));
			String data = Format.parse(msgDigest, ctx).translate(ctx);
			return StringUtil.trim(StringUtil.trim(data, 100), " ");
		} catch (Exception e) {
			return StringUtil.trim(StringUtil.trim(e, 100), " ");
		}
	}
}
