/*
 * Implements the message queue server over RabbitMQ with one connection shared by publishing and
 * consuming. Each subscribed topic gets its own channel, which declares a durable queue named
 * after the topic, binds it to a fixed direct exchange, and consumes it with manual
 * acknowledgement through MessageConsumer. Publishing goes through a per-topic Publisher that
 * lends out up to five confirm-mode channels, each paired with a MessageConfirmListener that later
 * reports the broker's ack or nack on the PublishedMessage. detachListeners closes the consumer
 * channels and leaves the publishers untouched.
 */
package kd.isc.iscb.platform.core.dc.mq.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.rabbitmq.RabbitmqFactory;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * RabbitMQ服务器对象的实现
 */
public class RabbitMQ implements MessageQueueServer {
	private static Log logger = LogFactory.getLog(MessageConsumer.class);

	/**
	 * A virtual host equal to this value makes the constructor use the platform's "mq.server"
	 * connection instead of opening one from the factory.
	 */
	public static final String SPECIAL_TAG = "$PLATFORM";
	/**
	 * Read without locking by getPubChannel; new entries are added under the lock in
	 * createPubChannel.
	 */
	private Map<String, Publisher> publishers = new ReadLockFreeMap<String, Publisher>();
	/**
	 * Consumer channels by topic, guarded by the synchronized attachListener and detachListeners.
	 */
	private Map<String, Channel> consumers = new HashMap<String, Channel>();
	private ConnectionFactory factory;
	/**
	 * Shared by publisher and consumer channels, and replaced with a new factory connection
	 * whenever a channel is needed and it is null or closed.
	 */
	private Connection cn;
	private DynamicObject cfg;

	private static final String EXCHANGE_NAME = "exchangeName";
	private static final String DEFAULT_EXCHANGE_TYPE = "direct";
	private static final boolean DEFAULT_DURABLE = true;
	private static final String ROUTING_KEY = "routingKey";

	public RabbitMQ(ConnectionFactory factory, DynamicObject cfg) {
		this.factory = factory;
		String virtualHost = factory.getVirtualHost();
		if (SPECIAL_TAG.equals(virtualHost)) {
			cn = RabbitmqFactory.getConnection("mq.server");
		} else {
			try {
				cn = factory.newConnection();
			} catch (IOException | TimeoutException e) {
				String name = cfg.getString("name");
				String number = cfg.getString("number");
				throw ConnectorError.RABBIT_CONNECT_ERROR.create(e, name, number, StringUtil.getMessage(e));
			}
		}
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
	public synchronized void attachListener(String topic, MessageReceiver receiver) {
		// Subscribing to the same topic twice raises TOPIC_SUBSCRIBED instead of opening a second
		// consumer.
		if (consumers.containsKey(topic)) {
			throw ConnectorError.TOPIC_SUBSCRIBED.create(topic);
		}
		try {
			Channel ch = innerCreateConsumerChannel(topic, receiver);
			// The channel is stored only after setup succeeds; initConsumerChannel closes it on
			// failure, so a failed attach leaves nothing registered.
			consumers.put(topic, ch);
		} catch (IOException | TimeoutException e) {
			throw handleError(e);
		}

	}

	private IscBizException handleError(Throwable e) {
		String name = cfg.getString("name");
		String number = cfg.getString("number");
		return ConnectorError.RABBIT_CONNECT_ERROR.create(e, name, number, e.getMessage());
	}

	@Override
	public synchronized void detachListeners() {
		Iterator<Map.Entry<String, Channel>> it = consumers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Channel> e = it.next();
			// The entry is removed before the channel is closed, so the map is emptied even when a
			// close fails; that failure is only logged.
			it.remove();
			Channel channel = e.getValue();
			try {
				channel.close();
			} catch (Throwable err) {
				logger.warn("failed to close channel. channel = " + channel, err);
			}
		}
	}

	@Override
	public void publish(String topic, PublishedMessage msg) {
		Publisher p = getPubChannel(topic);
		p.send(msg);
	}

	private Publisher getPubChannel(String topic) {
		Publisher p = publishers.get(topic);
		if (p != null) {
			return p;
		}
		// The unsynchronized read is the fast path; createPubChannel checks again under the lock,
		// so concurrent first publishes to a topic share one Publisher.
		return createPubChannel(topic);
	}

	private synchronized Publisher createPubChannel(String topic) {
		Publisher p = publishers.get(topic);
		if (p == null) {
			p = new Publisher(topic, new ChannelFactory());
			publishers.put(topic, p);
		}
		return p;
	}

	private Channel innerCreatePublisherChannel(String topic, MessageConfirmListener listener)
			throws IOException, TimeoutException {
		Channel ch = preparePubConnection().createChannel();
		initPublisherChannel(ch, topic, listener);
		return ch;
	}

	private Channel innerCreateConsumerChannel(String topic, MessageReceiver receiver)
			throws IOException, TimeoutException {
		Channel ch = prepareSubConnection().createChannel();
		initConsumerChannel(ch, topic, receiver);
		return ch;
	}

	private Connection preparePubConnection() throws IOException, TimeoutException {
		// Reopens the shared connection if it was never created or has closed, so a dropped
		// connection is replaced when the next channel is created.
		if (cn == null || !cn.isOpen()) {
			cn = factory.newConnection();
		}
		return cn;
	}

	private Connection prepareSubConnection() throws IOException, TimeoutException {
		if (cn == null || !cn.isOpen()) {
			cn = factory.newConnection();
		}
		return cn;
	}

	private void initPublisherChannel(Channel ch, String topic, MessageConfirmListener listener)
			throws IOException, TimeoutException {
		try {
			ch.exchangeDeclare(EXCHANGE_NAME, DEFAULT_EXCHANGE_TYPE, DEFAULT_DURABLE);
			// The queue is durable, not exclusive and not auto-deleted; publishing and consuming
			// declare the same exchange, queue and binding, so whichever side runs first creates
			// them.
			ch.queueDeclare(topic, DEFAULT_DURABLE, false, false, null);
			ch.queueBind(topic, EXCHANGE_NAME, ROUTING_KEY);

			// Confirm mode makes the broker ack or nack each publish, and the listener turns that
			// into success or failure on the message.
			ch.confirmSelect();
			ch.addConfirmListener(listener);
		} catch (Throwable e) {
			// Any setup failure closes the new channel before the error is rethrown as a
			// connection error.
			ch.close();
			throw handleError(e);
		}
	}

	private void initConsumerChannel(Channel ch, String topic, MessageReceiver receiver)
			throws IOException, TimeoutException {
		try {
			ch.exchangeDeclare(EXCHANGE_NAME, DEFAULT_EXCHANGE_TYPE, DEFAULT_DURABLE);
			ch.queueDeclare(topic, DEFAULT_DURABLE, false, false, null);
			ch.queueBind(topic, EXCHANGE_NAME, ROUTING_KEY);

			// Automatic acknowledgement is off, so MessageConsumer acknowledges each delivery
			// itself after handling it.
			ch.basicConsume(topic, false, new MessageConsumer(ch, receiver));

		} catch (Throwable e) {
			ch.close();
			throw handleError(e);
		}
	}

	/**
	 * Lets the static Publisher create channels through the enclosing server's shared connection.
	 */
	private class ChannelFactory {
		Channel newPubChannel(String topic, MessageConfirmListener l)
				throws IOException, TimeoutException {
			return innerCreatePublisherChannel(topic, l);
		}
	}

	private static class Publisher {
		/**
		 * The largest number of channels that one topic's publisher may have lent out at the same
		 * time.
		 */
		private static final int MAX_COUNT = 5;
		// 空闲的Channel及其确认监听器
		private LinkedList<Pair<Channel, MessageConfirmListener>> items = new LinkedList<Pair<Channel, MessageConfirmListener>>();
		/**
		 * Counts the channels currently lent out, not the channels created.
		 */
		private int count = 0;
		private ChannelFactory factory;
		private String topic;

		private Publisher(String topic, ChannelFactory factory) {
			this.topic = topic;
			this.factory = factory;
		}

		private synchronized Pair<Channel, MessageConfirmListener> take() {
			// With five channels lent out and none idle, the caller waits until dispose returns
			// one and calls notifyAll; an interrupt ends the wait with a THREAD_INTERRUPTED error.
			while (items.isEmpty() && count >= MAX_COUNT) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw CommonError.THREAD_INTERRUPTED.wrap(e);
				}
			}
			Pair<Channel, MessageConfirmListener> p;
			if (items.isEmpty()) {
				p = createChannel();
			} else {
				p = items.removeFirst();
			}
			// 如果是 Channel被关闭了,则需要重新 初始化一个Channel
			if (!p.getKey().isOpen()) {
				p = createChannel();
			}

			// The count grows only after a channel was obtained, so a failure to create one does
			// not use up a slot.
			++count;
			return p;
		}

		private synchronized void dispose(Pair<Channel, MessageConfirmListener> p) {
			// Runs from send's finally block, so the channel is returned even after a failed
			// publish, and any waiting take is woken.
			--count;
			items.addLast(p);
			notifyAll();
		}

		private Pair<Channel, MessageConfirmListener> createChannel() {
			try {
				MessageConfirmListener l = new MessageConfirmListener();
				Channel ch = factory.newPubChannel(topic, l);
				return new Pair<Channel, MessageConfirmListener>(ch, l);
			} catch (Exception e) {
				throw ConnectorError.MQ_PUBLISH_MESSAGE_FAILURE.wrap(e);
			}
		}

		private void send(PublishedMessage msg) {
			Pair<Channel, MessageConfirmListener> p = this.take();
			try {
				publish(p, msg);
			} finally {
				dispose(p);
			}
		}

		private void publish(Pair<Channel, MessageConfirmListener> p, PublishedMessage msg) {
			Channel ch = p.getKey();
			MessageConfirmListener l = p.getValue();
			// This is the sequence number the channel gives the next publish, and the broker's
			// confirm will refer to it.
			long tag = ch.getNextPublishSeqNo();
			// Registered before basicPublish, so a confirm that arrives right after sending finds
			// its message.
			l.monitor(tag, msg);
			try {
				// Sent to the default exchange with the topic as routing key, which delivers it
				// directly to the queue named after the topic.
				ch.basicPublish("", topic, null, msg.getData());
				l.commit(tag);
			} catch (Throwable e) {
				// On failure the pending entry is removed and the error is rethrown as
				// MQ_PUBLISH_MESSAGE_FAILURE.
				l.rollback(tag);
				throw ConnectorError.MQ_PUBLISH_MESSAGE_FAILURE.wrap(e);
			}
		}
	}

}
