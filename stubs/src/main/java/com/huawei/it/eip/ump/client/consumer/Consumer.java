// Stand-in for the MQS client (com.huawei.it.eip.ump, served by no registry): a subscription group of a topic: the durable RabbitMQ queue
// "mqs.<group>" bound to the topic's exchange for each tag ("a||b"; "*" = all); messages go to the listener, RECONSUME_LATER requeues.
package com.huawei.it.eip.ump.client.consumer;

import com.huawei.it.eip.ump.client.UmpClient;
import com.huawei.it.eip.ump.client.listener.MessageListener;
import com.huawei.it.eip.ump.common.exception.UmpException;
import com.huawei.it.eip.ump.common.message.Message;
import com.rabbitmq.client.DeliverCallback;

public class Consumer extends UmpClient {
	private String tags = "*", subGroup;
	private MessageListener listener;

	public void setTags(String tags) { this.tags = tags; }
	public void setSubGroup(String subGroup) { this.subGroup = subGroup; }

	public void subscribe(MessageListener listener) {
		this.listener = listener;
	}

	public void start() throws UmpException {
		super.start();
		try {
			String queue = "mqs." + subGroup;
			channel.queueDeclare(queue, true, false, false, null);
			for (String tag : (tags == null ? "*" : tags).split("\\|\\|")) {
				channel.queueBind(queue, exchange(), "*".equals(tag.trim()) ? "#" : tag.trim());
			}
			DeliverCallback cb = (consumerTag, d) -> {
				Message m = new Message();
				m.setBusinessId(d.getProperties().getMessageId());
				m.setTags(d.getEnvelope().getRoutingKey());
				m.setBody(d.getBody());
				ConsumeStatus s;
				try {
					s = listener.consume(m);
				} catch (RuntimeException e) {
					s = ConsumeStatus.RECONSUME_LATER;
				}
				if (s == ConsumeStatus.CONSUME_SUCCESS) {
					channel.basicAck(d.getEnvelope().getDeliveryTag(), false);
				} else {
					channel.basicNack(d.getEnvelope().getDeliveryTag(), false, true);
				}
			};
			channel.basicConsume(queue, false, cb, consumerTag -> { });
		} catch (Exception e) {
			throw new UmpException("cannot subscribe to MQS topic " + topic + ": " + e.getMessage(), e);
		}
	}
}
