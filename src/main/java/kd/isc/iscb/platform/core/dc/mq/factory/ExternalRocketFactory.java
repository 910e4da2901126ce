/*
 * Creates RocketMQ servers by passing the whole configuration object to RocketMqServer, with no
 * settings or checks of its own.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.rocketmq.RocketMqServer;

/**
 * RocketMQ服务器工厂
 */
public class ExternalRocketFactory implements MessageQueueServerFactory {

	@Override
	public MessageQueueServer create(DynamicObject cfg) {
		return new RocketMqServer(cfg);
	}
}
