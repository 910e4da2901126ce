/*
 * Starts a single-node Kafka in KRaft mode before the inherited cases, acting as both broker and
 * controller, with all its files in a temporary directory. It stops the node and deletes the
 * directory afterwards. The cases reach it through servers() on the PLAINTEXT port.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

/** MqSubscriptionCases on an embedded Kafka broker (KRaft, one node) on a free localhost port. */
public class KafkaSubscriptionTest extends MqSubscriptionCases {
	private static File dir;
	private static KafkaRaftServer kafka;
	private static int port;

	/**
	 * Binds port 0 so the system picks an unused port, then closes the socket and returns that
	 * number. Another process could take the port before it is used. RocketSubscriptionTest also
	 * uses this.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void startBroker() throws Exception {
		dir = Files.createTempDirectory("iscb-kafka").toFile();
		port = freePort();
		int controller = freePort();
		Properties p = new Properties();
		p.put("process.roles", "broker,controller");
		p.put("node.id", "1");
		// The voter list names node 1, matching node.id, at the controller port.
		p.put("controller.quorum.voters", "1@localhost:" + controller);
		p.put("listeners", "PLAINTEXT://localhost:" + port + ",CONTROLLER://localhost:" + controller);
		p.put("controller.listener.names", "CONTROLLER");
		p.put("log.dirs", new File(dir, "logs").getPath());
		// With only one broker, the offsets topic must use replication factor 1; a one-partition
		// topic keeps it small.
		p.put("offsets.topic.replication.factor", "1");
		p.put("offsets.topic.num.partitions", "1");
		// A zero rebalance delay lets the consumer group join without the default wait.
		p.put("group.initial.rebalance.delay.ms", "0");
		File props = new File(dir, "server.properties");
		try (FileOutputStream out = new FileOutputStream(props)) {
			p.store(out, null);
		}
		// KRaft log directories must be formatted with a cluster id before the server starts; the
		// tool's output goes to format.log.
		StorageTool.execute(new String[] { "format", "-t", Uuid.randomUuid().toString(), "-c", props.getPath() }, new PrintStream(new FileOutputStream(new File(dir, "format.log"))));
		kafka = new KafkaRaftServer(KafkaConfig.fromProps(p, false), Time.SYSTEM);
		kafka.startup();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		if (kafka != null) {
			kafka.shutdown();
			// Waiting for shutdown before the directory is deleted stops the broker from writing
			// into it while it is removed.
			kafka.awaitShutdown();
		}
		Utils.delete(dir);
	}

	protected String type() {
		return "ExternalKafka";
	}

	protected String servers() {
		return "localhost:" + port;
	}

	protected String topic() {
		return "iscbtest_kafka";
	}
}
