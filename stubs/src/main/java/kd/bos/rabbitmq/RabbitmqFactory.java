// Stand-in for the host platform's API (kd.bos): a real connection to the RabbitMQ server of the settings
// (iscb.rabbitmq.host/port/user/password/vhost, default localhost:5672 guest/guest "/").
package kd.bos.rabbitmq;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import kd.bos.context.HostSettings;

public class RabbitmqFactory {
	/** @param name the host's name of the server configuration; this host has one server */
	public static Connection getConnection(String name) {
		ConnectionFactory f = new ConnectionFactory();
		f.setHost(HostSettings.get("iscb.rabbitmq.host", "localhost"));
		f.setPort(Integer.parseInt(HostSettings.get("iscb.rabbitmq.port", "5672")));
		f.setUsername(HostSettings.get("iscb.rabbitmq.user", "guest"));
		f.setPassword(HostSettings.get("iscb.rabbitmq.password", "guest"));
		f.setVirtualHost(HostSettings.get("iscb.rabbitmq.vhost", "/"));
		try {
			return f.newConnection(name);
		} catch (Exception e) {
			throw new IllegalStateException("cannot connect to RabbitMQ " + f.getHost() + ":" + f.getPort(), e);
		}
	}
}
