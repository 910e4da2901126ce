/*
 * Connects the platform to a Kafka cluster described by a configuration object. Publishing goes
 * through one lazily built producer shared by all topics, and each send is awaited. Subscribing
 * starts one consumer per topic on its own daemon thread. The consumers map records these
 * listeners, so a topic cannot be attached twice and detachListeners can stop them all. Producer
 * and consumers share the connection and login settings built by props.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.dt.D;

/**
 * Kafka服务器：发布用一个生产者，每个订阅主题一个消费线程。
 */
public class KafkaServer implements MessageQueueServer {
	private static final Log logger = LogFactory.getLog(KafkaServer.class);
	private final DynamicObject cfg;
	private final Map<String, Listener> consumers = new ConcurrentHashMap<String, Listener>();
	private volatile KafkaProducer<byte[], byte[]> producer;

	public KafkaServer(DynamicObject cfg) {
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

	private Properties props() {
		Properties p = new Properties();
		// Spaces are removed and semicolons become commas, so "a:9092; b:9092" becomes
		// "a:9092,b:9092".
		p.put("bootstrap.servers", D.s(cfg.get("bootstrap_servers")).replace(" ", "").replace(';', ','));
		String user = D.s(cfg.get("user"));
		// A configured user turns on SASL PLAIN login, over SSL when encrypt_transport is set.
		// Without a user, no security settings are added.
		if (user != null) {
			p.put("security.protocol", cfg.getBoolean("encrypt_transport") ? "SASL_SSL" : "SASL_PLAINTEXT");
			p.put("sasl.mechanism", "PLAIN");
			p.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"" + user
					+ "\" password=\"" + D.s(cfg.get("password")) + "\";");
		}
		return p;
	}

	private RuntimeException error(Throwable e) {
		return ConnectorError.KAFKA_CONNECT_ERROR.create(e, cfg.getString("name"), cfg.getString("number"), e.getMessage());
	}

	@Override
	public synchronized void attachListener(String topic, MessageReceiver receiver) {
		if (consumers.containsKey(topic)) {
			throw ConnectorError.TOPIC_SUBSCRIBED.create(topic);
		}
		Properties p = props();
		// The group id depends only on the account, so all consumers of one account join the same
		// consumer group.
		p.put("group.id", "iscb-" + RequestContext.get().getAccountId());
		p.put("key.deserializer", ByteArrayDeserializer.class.getName());
		p.put("value.deserializer", ByteArrayDeserializer.class.getName());
		try {
			KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<byte[], byte[]>(p);
			consumer.subscribe(Collections.singletonList(topic));
			Listener l = new Listener(consumer, receiver);
			consumers.put(topic, l);
			Thread t = new Thread(l, "ISC_KAFKA_" + topic);
			// Daemon threads do not keep the JVM alive when only listeners remain.
			t.setDaemon(true);
			t.start();
		} catch (RuntimeException e) {
			throw error(e);
		}
	}

	@Override
	public synchronized void detachListeners() {
		for (Listener l : consumers.values()) {
			l.stop();
		}
		consumers.clear();
	}

	@Override
	public void publish(String topic, PublishedMessage message) {
		try {
			// get() blocks until the send completes, so success or failure is recorded on the
			// message before publish returns. Records carry no key.
			getProducer().send(new ProducerRecord<byte[], byte[]>(topic, message.getData())).get();
			message.setSuccess();
		} catch (Exception e) {
			message.setFailed(e);
			throw error(e);
		}
	}

	private synchronized KafkaProducer<byte[], byte[]> getProducer() {
		// The producer is built once under the lock and kept in a volatile field; every later
		// publish reuses it.
		if (producer == null) {
			Properties p = props();
			p.put("key.serializer", ByteArraySerializer.class.getName());
			p.put("value.serializer", ByteArraySerializer.class.getName());
			producer = new KafkaProducer<byte[], byte[]>(p);
		}
		return producer;
	}

	private static final class Listener implements Runnable {
		private final KafkaConsumer<byte[], byte[]> consumer;
		private final MessageReceiver receiver;
		private volatile boolean running = true;

		Listener(KafkaConsumer<byte[], byte[]> consumer, MessageReceiver receiver) {
			this.consumer = consumer;
			this.receiver = receiver;
		}

		void stop() {
			running = false;
			// wakeup interrupts a poll blocked on the listener thread, making it throw
			// WakeupException and end run.
			consumer.wakeup();
		}

		@Override
		public void run() {
			try {
				while (running) {
					// Each poll waits at most one second, which bounds how long the loop takes to
					// notice the running flag.
					ConsumerRecords<byte[], byte[]> records = consumer.poll(Duration.ofSeconds(1));
					for (ConsumerRecord<byte[], byte[]> r : records) {
						try {
							// A failing handler is logged and skipped, so one bad message does not
							// stop the listener.
							receiver.handleMessage(r.value());
						} catch (Throwable e) {
							logger.warn("kafka message handling failed.", e);
						}
					}
				}
			} catch (WakeupException e) {
				// 停止监听
			} finally {
				// The consumer is closed on its own polling thread, because KafkaConsumer must not
				// be used across threads except for wakeup.
				consumer.close();
			}
		}
	}
}
