// Stand-in for the MQS client (com.huawei.it.eip.ump, served by no registry): what producers and consumers share. Here MQS runs over
// the RabbitMQ server of the host settings: a topic is the durable topic exchange "mqs.<topic>", a tag its routing key.
package com.huawei.it.eip.ump.client;

import com.huawei.it.eip.ump.common.exception.UmpException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import kd.bos.rabbitmq.RabbitmqFactory;

public abstract class UmpClient {
	protected String namesrvUrls, appId, appSecret, instanceName, topic;
	protected boolean encryptTransport;
	protected Connection connection;
	protected Channel channel;

	public void setUmpNamesrvUrls(String urls) { this.namesrvUrls = urls; }
	public void setAppId(String appId) { this.appId = appId; }
	public void setAppSecret(String appSecret) { this.appSecret = appSecret; }
	public void setInstanceName(String instanceName) { this.instanceName = instanceName; }
	public void setTopic(String topic) { this.topic = topic; }
	public void setEncryptTransport(boolean encryptTransport) { this.encryptTransport = encryptTransport; }

	protected String exchange() {
		return "mqs." + topic;
	}

	/** Connects and declares the topic's exchange. */
	public void start() throws UmpException {
		try {
			connection = RabbitmqFactory.getConnection(instanceName);
			channel = connection.createChannel();
			channel.exchangeDeclare(exchange(), "topic", true);
		} catch (Exception e) {
			throw new UmpException("cannot start MQS client of topic " + topic + ": " + e.getMessage(), e);
		}
	}

	public void shutdown() throws UmpException {
		try {
			if (connection != null && connection.isOpen()) {
				connection.close();
			}
		} catch (Exception e) {
			throw new UmpException("cannot close MQS client of topic " + topic, e);
		}
	}
}
