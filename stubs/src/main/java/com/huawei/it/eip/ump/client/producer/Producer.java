// Stand-in for the MQS client (com.huawei.it.eip.ump, served by no registry): sends messages to a topic (publisher-confirmed RabbitMQ publish).
package com.huawei.it.eip.ump.client.producer;

import com.huawei.it.eip.ump.client.UmpClient;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.MessageProperties;

public class Producer extends UmpClient {
	public void start() throws UmpException {
		super.start();
		try {
			channel.confirmSelect();
		} catch (Exception e) {
			throw new UmpException("cannot start MQS producer of topic " + topic, e);
		}
	}

	public synchronized SendResult send(Message m) throws UmpException {
		try {
			AMQP.BasicProperties p = MessageProperties.PERSISTENT_BASIC.builder().messageId(m.getBusinessId()).build();
			channel.basicPublish(exchange(), m.getTags() == null ? "" : m.getTags(), p, m.getBody());
			boolean ok = channel.waitForConfirms(30000);
			return new SendResult(ok, "topic=" + topic + ", tags=" + m.getTags() + ", businessId=" + m.getBusinessId());
		} catch (Exception e) {
			throw new UmpException("cannot send MQS message to topic " + topic + ": " + e.getMessage(), e);
		}
	}
}
