/*
 * Connects to a RocketMQ name server described by a configuration record, publishing messages
 * asynchronously and attaching push consumers. The constructor first probes the name server and
 * throws a connect error if the probe fails. A flag of the form topic@tag is split by TopicTagData
 * on both paths. Producers are created lazily and cached per flag, and consumers are held per flag
 * until detachListeners shuts them down; both maps are keyed by the whole flag.
 */
package kd.isc.iscb.platform.core.dc.mq.rocketmq;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.cache.data.PublishTopicSchema;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragely;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.remoting.RPCHook;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;

public class RocketMqServer implements MessageQueueServer {

	private static final String BOOTSTRAP_SERVERS = "bootstrap_servers";

	private static final String NUMBER = "number";

	private static final String NAME = "name";

	private static final Log LOG = LogFactory.getLog(RocketMqServer.class);

	private final DynamicObject cfg;

	/**
	 * This map is read without a lock in getProducer, and it is written only inside the
	 * synchronized createPublisher.
	 */
	private final Map<String, DefaultMQProducer> producers = new ReadLockFreeMap<String, DefaultMQProducer>();

	/**
	 * This plain HashMap is touched only from the synchronized attachListener and detachListeners.
	 */
	private final Map<String, DefaultMQPushConsumer> consumers = new HashMap<String, DefaultMQPushConsumer>();

	public RocketMqServer(DynamicObject cfg) {
		this.cfg = cfg;
		checkRocketMq(cfg);
	}

	@Override
	public DynamicObject getConfig() {
		return cfg;
	}

	@Override
	public long getId() {
		return D.l(cfg.getPkValue());
	}

	@Override
	public synchronized void attachListener(String topic, MessageReceiver receiver) {
		// Only one consumer is allowed per flag, and a second attach for the same flag is rejected
		// rather than replacing the running consumer.
		if (consumers.containsKey(topic)) {
			throw new UnsupportedOperationException("RocketMQ主题（" + topic + "）已订阅！");
		}
		try {
			DefaultMQPushConsumer consumer = createConsumer(topic, receiver);
			consumers.put(topic, consumer);
		} catch (Exception e) {
			String name = cfg.getString(NAME);
			String number = cfg.getString(NUMBER);
			throw ConnectorError.ROCKET_CONNECT_ERROR.create(e, new String[] { name, number, StringUtil.getMessage(e) });
		}
	}

	@Override
	public synchronized void detachListeners() {
		Iterator<Map.Entry<String, DefaultMQPushConsumer>> iterator = consumers.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, DefaultMQPushConsumer> entry = iterator.next();
			// The entry is removed before shutdown, so a consumer whose shutdown throws is still
			// dropped and the loop carries on.
			iterator.remove();
			DefaultMQPushConsumer consumer = entry.getValue();
			if (consumer == null) {
				continue;
			}
			try {
				consumer.shutdown();
			} catch (Exception e) {
				LOG.warn("failed to close consumer. consumer = " + consumer, e);
			}
		}
	}

	@Override
	public void publish(String topicTagFlag, PublishedMessage msg) {
		TopicTagData topicTag = new TopicTagData(topicTagFlag, null).invoke();
		String topic = topicTag.getTopic();
		String tag = topicTag.getTag();
		// The producer is looked up by the whole flag, while the message gets the split topic and
		// tag; without '@' the tag stays null.
		DefaultMQProducer producer = getProducer(topicTagFlag);
		Message message = new Message(topic, tag, msg.getData());
		message.setKeys(D.s(msg.getId()));
		int delayTime = getDelayTime(topicTagFlag);
		// -1 means no delay_time is set; otherwise the configured number is used as the RocketMQ
		// delay level.
		if (delayTime != -1) {
			message.setDelayTimeLevel(delayTime);
		}
		try {
			// The send is asynchronous, so RocketSendCallback records success or failure later;
			// only exceptions thrown while handing the message over are recorded here.
			producer.send(message, new RocketSendCallback(msg));
		} catch (Exception e) {
			msg.setFailed(e);
			throw ConnectorError.MQ_PUBLISH_MESSAGE_FAILURE.wrap(e);
		}
	}

	private int getDelayTime(String topic) {
		DynamicObject publish = PublishTopicSchema.get(topic).getConfig();
		String dbDelayTime = publish.getString("delay_time");
		// A value that D.s turns into null gives -1, and a non-numeric value makes parseInt throw,
		// which fails the publish.
		if (D.s(dbDelayTime) == null) {
			return -1;
		} else {
			return Integer.parseInt(dbDelayTime);
		}
	}

	private DefaultMQPushConsumer createConsumer(String topicTagFlag, MessageReceiver receiver) throws MQClientException {
		TopicTagData topicTag = new TopicTagData(topicTagFlag, "*").invoke();
		String topic = topicTag.getTopic();
		String tag = topicTag.getTag();
		// The consumer group is the flag with '@' replaced by '-', so "orders@created" becomes
		// "orders-created"; queues are spread evenly across the group's consumers.
		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(
				topicTagFlag.replace('@', '-'),
				createRpcHook(), new AllocateMessageQueueAveragely());
		// Spaces are stripped and commas become semicolons, so "h1:9876, h2:9876" becomes
		// "h1:9876;h2:9876".
		consumer.setNamesrvAddr(D.s(cfg.get(BOOTSTRAP_SERVERS)).replace(" ", "").replace(',', ';'));
		consumer.subscribe(topic, tag); //订阅指定的topic的某个标签
		consumer.setConsumeThreadMin(1);
		consumer.setConsumeThreadMax(20);
		consumer.setPullInterval(1000);
		consumer.registerMessageListener(new RocketMessageListener(receiver));
		consumer.setConsumeMessageBatchMaxSize(1);
		// The timestamp gives this client its own instance name rather than one shared by name
		// with other clients in the process.
		consumer.setInstanceName(topic + System.currentTimeMillis());
		consumer.start();
		return consumer;
	}

	/**
	 * 设置鉴权
	 */
	private RPCHook createRpcHook() {
		String accessKey = D.s(cfg.get("user"));
		String secretKey = D.s(cfg.get("password"));
		// Both credentials must be non-empty to sign requests; otherwise null is returned and the
		// client uses no hook.
		if (StringUtils.isNotEmpty(accessKey) && StringUtils.isNotEmpty(secretKey)) {
			return new AclClientRPCHook(new SessionCredentials(accessKey, secretKey));
		}
		return null;
	}

	private DefaultMQProducer getProducer(String topic) {
		DefaultMQProducer p = producers.get(topic);
		if (p != null) {
			return p;
		}

		// On a cache miss, the synchronized creator checks the map again, so concurrent callers
		// end up sharing one producer.
		return createPublisher(topic);
	}

	private synchronized DefaultMQProducer createPublisher(String topic) {
		DefaultMQProducer producer = producers.get(topic);
		if (producer == null) {
			producer = new DefaultMQProducer(topic.replace('@', '-'), createRpcHook());
			producer.setNamesrvAddr(D.s(cfg.get(BOOTSTRAP_SERVERS)).replace(" ", "").replace(',', ';'));
			producer.setInstanceName(topic + System.currentTimeMillis());
			//设置重试次数
			producer.setRetryTimesWhenSendAsyncFailed(0);
			try {
				producer.start();
			} catch (MQClientException e) {
				// A producer that failed to start is shut down and never cached, so the next
				// publish for this flag tries again.
				producer.shutdown();
				String name = cfg.getString(NAME);
				String number = cfg.getString(NUMBER);
				throw ConnectorError.ROCKET_CONNECT_ERROR.create(e, new String[]{name, number, e.getMessage()});
			}
			producers.put(topic, producer);
		}
		return producer;
	}

	private void checkRocketMq(DynamicObject cfg) {
		DefaultMQAdminExt defaultMQAdminExt = null;
		try {
			defaultMQAdminExt = new DefaultMQAdminExt(createRpcHook());
			defaultMQAdminExt.setInstanceName(Long.toString(System.currentTimeMillis()));
			defaultMQAdminExt.setNamesrvAddr(D.s(cfg.get(BOOTSTRAP_SERVERS)).replace(" ", "").replace(',', ';'));
			defaultMQAdminExt.start();
			// Listing topics forces a round trip to the name server, so a bad address surfaces as
			// a connect error when this server is constructed.
			defaultMQAdminExt.fetchAllTopicList();
		} catch (MQClientException | RemotingException | InterruptedException e) {
			String name = cfg.getString(NAME);
			String number = cfg.getString(NUMBER);
			throw ConnectorError.ROCKET_CONNECT_ERROR.create(e, new String[]{name, number, e.getMessage()});
		} finally {
			if (defaultMQAdminExt != null) {
				defaultMQAdminExt.shutdown();
			}
		}
	}

	public static class TopicTagData {
		private String topicTag;
		private String topic;
		private String tag;

		public TopicTagData(String topicTag, String defaultTag) {
			this.topicTag = topicTag;
			this.topic = topicTag;
			this.tag = defaultTag;
		}

		public String getTopic() {
			return topic;
		}

		public String getTag() {
			return tag;
		}

		/**
		 * Call this before the getters. The flag is split at the first '@' only, so "a@b@c" gives
		 * topic "a" and tag "b@c". Without '@', the whole flag stays the topic and the default tag
		 * is kept.
		 */
		public TopicTagData invoke() {
			if (topicTag.contains("@")) {
				String[] topicTags = topicTag.split("@", 2);
				topic = topicTags[0];
				tag = topicTags[1];
			}
			return this;
		}
	}

}
