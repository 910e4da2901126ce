package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.rabbitmq.RabbitmqFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.platform.core.dc.mq.MessageConsumer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueType;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.platform.core.dc.mq.TaskUtil;
import kd.isc.iscb.util.db.DataRow;

/**
 * The MQ receive path of data copy: a subscriber of an external MQ server (real RabbitMQ on localhost; MQS over it) receives
 * a message into t_iscb_mq_data_received, and the message's rows start the mq trigger bound to the subscriber. External MQ
 * servers are licensed and no licence is here, so the receiver keeps the message as refused (state F) and the listener start
 * refuses the server; the routing is run as the received-message task runs it once the licence check has passed.
 */
public class DataCopyMqReceiveTest {
	private DcFixture fx;
	private MessageQueueServer server;
	/**
	 * Empty by default so that cleanUp deletes nothing on the broker for a test that declares
	 * none.
	 */
	private String[] queues = {}, exchanges = {};

	@After
	public void cleanUp() throws Exception {
		// Listeners are detached before their queues are deleted below.
		if (server != null) {
			server.detachListeners();
		}
		// Queues and exchanges live on the localhost broker, not in the test database, so they are
		// removed through a broker connection.
		try (Connection cn = RabbitmqFactory.getConnection("test"); Channel ch = cn.createChannel()) {
			for (String q : queues) {
				ch.queueDelete(q);
			}
			for (String e : exchanges) {
				ch.exchangeDelete(e);
			}
		}
		if (fx != null) {
			// Received rows are found through the servers numbered dcmqrecv..., and are deleted
			// before the fixture closes.
			TestHost.update("DELETE FROM t_iscb_mq_data_received WHERE fmessage_server IN (SELECT fid FROM t_iscb_mq_server WHERE fnumber LIKE 'dcmqrecv%')");
			fx.close();
		}
	}

	/** Fixture, an MQ server of the type and a subscriber of the topic on it; gives the subscriber's id. */
	private long subscriber(String type, String topic) throws Exception {
		fx = new DcFixture("DcMqRecv", "self");
		long srv = fx.save("isc_mq_server", DcFixture.map("number", "dcmqrecv_" + type, "name", "dcmqrecv", "type", type, "enable", true,
				"bootstrap_servers", "localhost:5672", "user", "guest", "password", "guest"));
		// The digest template renders as "no seven" for the message published in receive.
		return fx.save("isc_mq_subscriber", DcFixture.map("number", topic, "name", "dcmqrecv", "group", srv, "enable", true, "charset", "UTF-8",
				"msg_digest", "no #{$data.fname}"));
	}

	/** Publishes through the server and waits for the received row. */
	private DataRow receive(long sub, String topic) throws Exception {
		DynamicObject s = BusinessDataServiceHelper.loadSingle(sub, "isc_mq_subscriber");
		long srv = s.getLong("group_id");
		server = MessageQueueType.create(BusinessDataServiceHelper.loadSingle(srv, "isc_mq_server"));
		// The listener is attached directly, bypassing MessageConsumer's licence refusal, so the
		// message reaches the receiver.
		server.attachListener(topic, new MessageReceiver(topic, sub, server, srv, StandardCharsets.UTF_8, null, s.getString("msg_digest")));
		String msg = "{\"fid\": 7, \"fname\": \"seven\", \"fqty\": 70}";
		server.publish(topic, new PublishedMessage(1L, msg.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
		// Polls every 100 ms for up to 10 s.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			List<DataRow> rows = TestHost.query("SELECT * FROM t_iscb_mq_data_received WHERE fmessage_queue = ?", sub);
			if (!rows.isEmpty()) {
				DataRow r = rows.get(0);
				assertEquals(msg, r.get("fdata_tag"));
				assertEquals("no seven", r.get("fmsg_digest"));
				assertEquals(srv, ((Number) r.get("fmessage_server")).longValue());
				return r;
			}
		}
		// fail throws, so the return is never reached.
		fail("no message received");
		return null;
	}

	@Test
	public void rabbitMessageIsReceivedAndKeptAsUnlicensed() throws Exception {
		String topic = "iscbtest.dcmqrecv.rabbit";
		queues = new String[] { topic };
		// The ExternalRabbit server declares this exchange; cleanUp deletes it together with the
		// queue.
		exchanges = new String[] { "exchangeName" };
		long sub = subscriber("ExternalRabbit", topic);
		// With no licence the server is refused and no queue gets declared.
		MessageConsumer.attachListeners(BusinessDataServiceHelper.loadSingle(sub, "isc_mq_subscriber").getLong("group_id"));
		try (Connection cn = RabbitmqFactory.getConnection("test"); Channel ch = cn.createChannel()) {
			// A passive declare raises IOException when the queue does not exist. Reaching fail
			// means a listener declared it.
			ch.queueDeclarePassive(topic);
			fail("an unlicensed server got a listener");
		} catch (java.io.IOException e) {
			// the queue was never declared: no listener
		}
		DataRow r = receive(sub, topic);
		assertEquals("F", String.valueOf(r.get("fstate")).trim());
		// The refusal text is stored in the stack-trace column.
		assertEquals("无许可", r.get("fstack_trace"));

		// a reconsume (the list's button) is refused too, counting the retry
		MQUtil.reconsume(Arrays.asList(r.get("fid")));
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			r = TestHost.query("SELECT * FROM t_iscb_mq_data_received WHERE fid = ?", r.get("fid")).get(0);
			if (!"R".equals(String.valueOf(r.get("fstate")).trim())) {
				break;
			}
		}
		assertEquals("F", String.valueOf(r.get("fstate")).trim());
		// The refused reconsume counts as one retry.
		assertEquals(1, ((Number) r.get("fretry_count")).intValue());
		assertTrue(String.valueOf(r.get("fstack_trace_tag")), String.valueOf(r.get("fstack_trace_tag")).contains("没有许可"));
		assertEquals(Collections.emptyList(), fx.target());
	}

	@Test
	public void mqsMessageIsReceived() throws Exception {
		// For MQS, topic "name@tag" maps to queue "mqs.name-tag" and exchange "mqs.name", and
		// those are deleted afterwards.
		String topic = "iscbtest_dcmqrecv@tagA";
		queues = new String[] { "mqs.iscbtest_dcmqrecv-tagA" };
		exchanges = new String[] { "mqs.iscbtest_dcmqrecv" };
		DataRow r = receive(subscriber("ExternalMqs", topic), topic);
		assertEquals("F", String.valueOf(r.get("fstate")).trim());
	}

	/** The rows of a message start each enabled mq trigger bound to the subscriber; the execution copies them. */
	@Test
	public void messageRowsStartTheSubscribersTrigger() throws Exception {
		// Only this test runs an execution, so only it starts the engine.
		TestHost.startEngine();
		long sub = subscriber("ExternalRabbit", "iscbtest.dcmqrecv.route");
		fx.scheme("fqty", "ResumeOnError");
		DynamicObject t = BusinessDataServiceHelper.loadSingle(fx.trigger, "isc_data_copy_trigger");
		t.set("trigger_type", "mq");
		t.set("mq_subscriber", sub);
		fx.save(t);
		// Routes the rows directly, as the received-message task does once the licence check has
		// passed.
		List<DynamicObject> exes = TaskUtil.startDcTasks(sub,
				Arrays.asList(DcFixture.map("fid", 7L, "fname", "seven", "fqty", 70), DcFixture.map("fid", 8L, "fname", "eight", "fqty", 80)));
		// One enabled mq trigger is bound to the subscriber, so there is one execution for both
		// rows.
		assertEquals(1, exes.size());
		DataRow exe = fx.waitForExecution(exes.get(0).getPkValue());
		assertEquals("S", String.valueOf(exe.get("fstate")).trim());
		assertEquals(Arrays.asList("7:seven:70", "8:eight:80"), fx.target());
		// A subscriber id with no bound trigger starts nothing.
		assertTrue(TaskUtil.startDcTasks(sub + 1, Arrays.asList(DcFixture.map("fid", 9L))).isEmpty());
	}
}
