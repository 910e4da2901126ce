/*
 * Wraps a configuration record as a publish-only queue server. Each publish opens a simple
 * publisher for the target, sends the message data, marks the message succeeded or failed, and
 * closes the publisher again. Attaching a listener is always rejected, and detaching does nothing.
 */
package kd.isc.iscb.platform.core.dc.mq.rabbit.internal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.dt.D;

/**
 * 集成云内部RabbitMQ服务
 */
public class InternalRabbitServer implements MessageQueueServer {

	private final DynamicObject cfg;

	public InternalRabbitServer(DynamicObject cfg) {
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
		throw new UnsupportedOperationException("集成云不支持监听内部消息队列（" + topic + "）！");
	}

	@Override
	public synchronized void detachListeners() {
	}

	@Override
	public void publish(String topic, PublishedMessage msg) {
		MessagePublisher publisher = null;
		try {
			// The topic must contain a dot and is split at the first one only, so "a.b.c" gives
			// "a" and "b.c", which become the two publisher arguments.
			String[] str = topic.split("\\.", 2);
			publisher = MQFactory.get().createSimplePublisher(str[0], str[1]);
			publisher.publish(msg.getData());
			msg.setSuccess();	
		} catch (Throwable e) {
			// The message is marked failed before the error is rethrown, so callers see both the
			// status and the exception.
			msg.setFailed(e);
			throw e;
		} finally {
			if (publisher != null) {
				publisher.close();			
			}
		}
	}

}
