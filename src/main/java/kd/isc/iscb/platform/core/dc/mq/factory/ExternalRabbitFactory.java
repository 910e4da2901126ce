/*
 * Builds a RabbitMQ server from a configuration object. It fills a client ConnectionFactory with
 * host, port, credentials and virtual host, then wraps the factory in RabbitMQ together with the
 * config.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import com.rabbitmq.client.ConnectionFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.rabbit.RabbitMQ;
import kd.isc.iscb.util.dt.D;

/**
 * 外部RabbitMQ服务器工厂：bootstrap_servers 为 host[:port]，虚拟主机 $PLATFORM 表示平台自身的消息服务。
 */
public class ExternalRabbitFactory implements MessageQueueServerFactory {

	@Override
	public MessageQueueServer create(DynamicObject cfg) {
		ConnectionFactory factory = new ConnectionFactory();
		String servers = D.s(cfg.get("bootstrap_servers"));
		// Only the first entry of a comma- or semicolon-separated list is used, and a missing list
		// means localhost. The port is split off at the last colon, so "mq1:5673;mq2" gives host
		// mq1 and port 5673.
		String server = servers == null ? "localhost" : servers.split("[,;]")[0].trim();
		int i = server.lastIndexOf(':');
		if (i > 0) {
			factory.setHost(server.substring(0, i));
			factory.setPort(Integer.parseInt(server.substring(i + 1).trim()));
		} else {
			factory.setHost(server);
		}
		if (D.s(cfg.get("user")) != null) {
			factory.setUsername(D.s(cfg.get("user")));
		}
		if (D.s(cfg.get("password")) != null) {
			factory.setPassword(D.s(cfg.get("password")));
		}
		// virtual_host is read only when the config's entity type declares that property;
		// otherwise the connection factory keeps its default virtual host.
		String vhost = cfg.getDataEntityType().getProperties().get("virtual_host") == null ? null : D.s(cfg.get("virtual_host"));
		if (vhost != null) {
			factory.setVirtualHost(vhost);
		}
		return new RabbitMQ(factory, cfg);
	}
}
