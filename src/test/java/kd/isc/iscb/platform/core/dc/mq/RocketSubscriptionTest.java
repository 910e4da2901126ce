/*
 * Starts an in-process RocketMQ name server and broker before the inherited cases, with all files
 * under a temporary directory. It creates the topic iscbtest_rocket on the broker and registers
 * the broker's route with the name server directly. servers() returns the name server address, and
 * topic() carries the tag after the @. After the cases, both are shut down and the directory is
 * deleted.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.kafka.common.utils.Utils;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/** MqSubscriptionCases on an embedded RocketMQ name server and broker on free localhost ports, with a tagged topic (topic@tag). */
public class RocketSubscriptionTest extends MqSubscriptionCases {
	private static File dir;
	private static NamesrvController namesrv;
	private static BrokerController broker;
	private static int port;

	@BeforeClass
	public static void startBroker() throws Exception {
		dir = Files.createTempDirectory("iscb-rocketmq").toFile();
		// Client logs go under the temporary directory, so they are removed with it.
		System.setProperty("rocketmq.client.logRoot", dir.getPath());
		System.setProperty("rocketmq.client.rebalance.waitInterval", "1000"); // the consumer joins its queues within a second
		NamesrvConfig nc = new NamesrvConfig();
		nc.setKvConfigPath(new File(dir, "kv.json").getPath());
		nc.setConfigStorePath(new File(dir, "namesrv.properties").getPath());
		NettyServerConfig ns = new NettyServerConfig();
		// port holds the name server port, used both by servers() and by the broker's namesrvAddr.
		ns.setListenPort(port = KafkaSubscriptionTest.freePort());
		namesrv = new NamesrvController(nc, ns);
		namesrv.initialize();
		namesrv.start();

		BrokerConfig bc = new BrokerConfig();
		bc.setBrokerName("iscbtest");
		bc.setBrokerIP1("127.0.0.1");
		bc.setNamesrvAddr("127.0.0.1:" + port);
		NettyServerConfig bs = new NettyServerConfig();
		int p = KafkaSubscriptionTest.freePort();
		// Retries until the port two below the chosen one is also free; for example, a pick of
		// 50002 is kept only if 50000 can be bound.
		while (!free(p - 2)) { // the broker's VIP channel listens two ports below
			p = KafkaSubscriptionTest.freePort();
		}
		bs.setListenPort(p);
		MessageStoreConfig ms = new MessageStoreConfig();
		ms.setStorePathRootDir(new File(dir, "store").getPath());
		ms.setStorePathCommitLog(new File(dir, "store/commitlog").getPath());
		// 16 << 20 is 16 MiB per commit log file, which keeps the store in the temporary directory
		// small.
		ms.setMappedFileSizeCommitLog(16 << 20);
		// The HA port also gets a free port, so it does not clash with the fixed default.
		ms.setHaListenPort(KafkaSubscriptionTest.freePort());
		broker = new BrokerController(bc, bs, new NettyClientConfig(), ms);
		broker.initialize();
		broker.start();
		// One read queue and one write queue, with read and write permission; the topic name
		// carries no tag.
		broker.getTopicConfigManager().updateTopicConfig(new TopicConfig("iscbtest_rocket", 1, 1, PermName.PERM_READ | PermName.PERM_WRITE));
		// with the 4.9.8 client's common classes the broker's own registration reaches the name server without its topics
		namesrv.getRouteInfoManager().registerBroker(bc.getBrokerClusterName(), "127.0.0.1:" + p, "iscbtest", 0, null,
				broker.getTopicConfigManager().buildTopicConfigSerializeWrapper(), null, null);
	}

	/**
	 * Returns true when the port could be bound; the socket is closed again straight away.
	 */
	private static boolean free(int port) {
		try (ServerSocket s = new ServerSocket(port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		if (broker != null) {
			broker.shutdown();
		}
		if (namesrv != null) {
			namesrv.shutdown();
		}
		// Kafka's Utils.delete removes the temporary directory with everything in it.
		Utils.delete(dir);
	}

	protected String type() {
		return "ExternalRocket";
	}

	protected String servers() {
		return "127.0.0.1:" + port;
	}

	protected String topic() {
		return "iscbtest_rocket@tagA";
	}
}
