/*
 * Runs the shared cases against a RabbitMQ broker expected on localhost at port 5672. After each
 * test it deletes the topic's queue, so leftover messages cannot reach the next run.
 */
package kd.isc.iscb.platform.core.dc.mq;

import org.junit.After;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import kd.bos.rabbitmq.RabbitmqFactory;

/** MqSubscriptionCases on the RabbitMQ of localhost (guest/guest). */
public class RabbitSubscriptionTest extends MqSubscriptionCases {
	protected String type() {
		return "ExternalRabbit";
	}

	protected String servers() {
		return "localhost:5672";
	}

	protected String topic() {
		return "iscbtest.rabbitsubscriptiontest";
	}

	@After
	public void deleteQueue() throws Exception {
		try (Connection cn = RabbitmqFactory.getConnection("test"); Channel ch = cn.createChannel()) {
			ch.queueDelete(topic());
		}
	}
}
