/*
 * Connects one configured MQS server to the platform's message queue abstraction, publishing and
 * subscribing by topic. Publishing splits the tag-topic into a topic and a tag, reuses or lazily
 * starts one Producer per topic, and sends the data keyed by the message ID, reporting the outcome
 * on the PublishedMessage. Subscribing starts one Consumer per tag-topic, whose listener forwards
 * message bodies to a MessageReceiver; detachListeners shuts these consumers down. Producers and
 * consumers take the same connection settings from the configuration object.
 */
package kd.isc.iscb.platform.core.dc.mq.mqs;

import com.huawei.it.eip.ump.client.consumer.Consumer;
import com.huawei.it.eip.ump.client.producer.Producer;
import com.huawei.it.eip.ump.client.producer.SendResult;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.platform.core.dc.mq.rocketmq.RocketMqServer;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * MQS服务器对象的实现
 */
public class MqsServer implements MessageQueueServer {
    private static final Log LOG = LogFactory.getLog(MqsServer.class);

    // 配置
    private final DynamicObject cfg;
    // 发布者缓存：主题->Producer
    private final Map<String, Producer> producers = new ReadLockFreeMap<String, Producer>();
    // 订阅者缓存：主题->Consumer
    private final Map<String, Consumer> consumers = new HashMap<String, Consumer>();

    /**
     * 构造指定配置的MQ服务器对象
     * @param cfg MQ服务器配置
     */
    public MqsServer(DynamicObject cfg) {
        this.cfg = cfg;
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
    public synchronized void attachListener(String tagTopic, MessageReceiver receiver) {
        // A second subscription to the same tag-topic is rejected instead of replacing the
        // consumer that is already running.
        if(consumers.containsKey(tagTopic)) {
            throw new UnsupportedOperationException("MQS主题（" + tagTopic + "）已订阅！");
        }
        // 创建对应主题的订阅者并启动接受
        try {
            // createConsumer returns a consumer that has already started, and it is stored only
            // after that succeeds, so a failed start leaves no entry and the same tag-topic can be
            // attached again.
            Consumer consumer = createConsumer(tagTopic, receiver);
            consumers.put(tagTopic, consumer);
        } catch (UmpException e) {
            String name = cfg.getString("name");
            String number = cfg.getString("number");
            // The MQS client error is rethrown with the server's name and number taken from the
            // configuration.
            throw ConnectorError.MQS_CONNECT_ERROR.create(e, name, number, StringUtil.getMessage(e));
        }
    }

    @Override
    public synchronized void detachListeners() {
        // 关闭所有的Consumer
        Iterator<Map.Entry<String, Consumer>> it = consumers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Consumer> e = it.next();
            // The entry is removed before shutdown is attempted, so the map ends up empty even
            // when a consumer fails to close; that failure is only logged.
            it.remove();
            Consumer consumer = e.getValue();
            if(consumer == null) {
                continue;
            }
            try {
                consumer.shutdown();
            } catch (Exception err) {
                LOG.warn("failed to close consumer. consumer = " + consumer, err);
            }
        }
    }

    @Override
    public void publish(String tagTopic, PublishedMessage msg) {
        // The second argument is null here, whereas subscription passes "*".
        RocketMqServer.TopicTagData topicTag = new RocketMqServer.TopicTagData(tagTopic, null).invoke();
        String topic = topicTag.getTopic();
        String tag = topicTag.getTag();

        // 获取或创建对应主题的发布者
        Producer producer = getProducer(topic);

        // 创建MQS的消息并发送
        Message message = new Message();
        message.setBusinessId(D.s(msg.getId())); // 消息ID作为业务键
        message.setTags(tag);
        message.setBody(msg.getData());

        try{
            // A failed SendResult is turned into an exception inside the same try, so it takes the
            // same path as a transport error: the message is marked failed with that exception and
            // the caller gets MQ_PUBLISH_MESSAGE_FAILURE.
            SendResult sendResult = producer.send(message);
            // 根据返回结果捕获异常
            if (!sendResult.isSuccess()) {
                throw new IscBizException(sendResult.toString());
            }
            // 设置成功标记
            try {
                // A failure to record success is only logged, so a message the broker accepted is
                // never reported back as failed.
                msg.setSuccess();
            } catch (Exception e) {
                LOG.warn("onCompletion setSuccess failed. id=" + msg.getId(), e);
            }
        } catch (Exception e) {
            // Marking the failure is best effort, and its own error is logged, so the send error
            // is the one that gets thrown.
            try{
                msg.setFailed(e);
            } catch (Exception err) {
                LOG.warn("onCompletion setFailed failed. id=" + msg.getId(), err);
            }
            throw ConnectorError.MQ_PUBLISH_MESSAGE_FAILURE.wrap(e);
        }
    }

    /**
     * This fast path reads without synchronizing; only a miss enters createPublisher, which checks
     * again under the lock, so concurrent first publishes to a topic share one producer.
     */
    private Producer getProducer(String topic) {
        Producer p = producers.get(topic);
        if(p != null) {
            return p;
        }
        return createPublisher(topic);
    }

    private synchronized Producer createPublisher(String topic) {
        Producer producer = producers.get(topic);
        if(producer == null) {
            producer = new Producer();
            // Spaces are stripped and commas become semicolons, so "h1:9776, h2:9776" becomes
            // "h1:9776;h2:9776".
            producer.setUmpNamesrvUrls(D.s(cfg.get("bootstrap_servers")).replace(" ", "").replace(',',';'));
            producer.setAppId(D.s(cfg.get("user")));
            producer.setAppSecret(D.s(cfg.get("password")));
            // Appending the current time in milliseconds gives instances created at different
            // moments for the same topic distinct names.
            producer.setInstanceName(topic + System.currentTimeMillis());
            producer.setTopic(topic);
            producer.setEncryptTransport(cfg.getBoolean("encrypt_transport"));

            try {
                // If start fails, the half-built producer is shut down and never cached, so the
                // next publish to this topic tries to create it again.
                producer.start();
            } catch (UmpException e) {
                try {
                    producer.shutdown();
                } catch (UmpException ex) {
                    LOG.warn("failed to close Producer. Producer = " + producer, ex);
                }
                String name = cfg.getString("name");
                String number = cfg.getString("number");
                throw ConnectorError.MQS_CONNECT_ERROR.create(e, name, number, e.getMessage());
            }
            producers.put(topic, producer);
        }
        return producer;
    }

    /**
     * 创建对应主题的订阅者
     * @param tagTopic 完整主题信息，可能包含主题、标签信息
     * @param receiver 消息处理器
     */
    private Consumer createConsumer(String tagTopic, MessageReceiver receiver) throws UmpException {
        RocketMqServer.TopicTagData topicTag = new RocketMqServer.TopicTagData(tagTopic, "*").invoke();
        String topic = topicTag.getTopic();
        String tag = topicTag.getTag();

        Consumer consumer = new Consumer();
        consumer.setUmpNamesrvUrls(D.s(cfg.get("bootstrap_servers")).replace(" ", "").replace(',',';'));
        consumer.setAppId(D.s(cfg.get("user")));
        consumer.setAppSecret(D.s(cfg.get("password")));
        consumer.setInstanceName(topic + System.currentTimeMillis());
        consumer.setTopic(topic);
        consumer.setTags(tag);
        consumer.setEncryptTransport(cfg.getBoolean("encrypt_transport"));
        // The subscription group is the tag-topic with each '@' replaced by '-', so "orders@new"
        // gives the group "orders-new", which ties the group to the tag and not just the topic.
        consumer.setSubGroup(tagTopic.replace('@','-'));
        consumer.subscribe(new MqsMessageListener(receiver));

        // A start failure propagates as UmpException to attachListener, which wraps it, and the
        // consumer built here is never stored.
        consumer.start();

        return consumer;
    }
}
