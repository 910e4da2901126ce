/*
 * Subclasses provide the server type, bootstrap servers and topic, and start their own broker;
 * these cases run one flow against each. The test saves a server, a subscriber and a publisher
 * with the topic as their number, plus a bill subscription on the subscriber. It starts the host
 * and reads the captured MessageConsumer warnings to confirm the licence refusal. Then it attaches
 * its own MessageReceiver, publishes until a row is received, and calls handleMessage directly to
 * write the database link row. Fields keep the server and the ids so cleanup can detach listeners
 * and delete what the test made.
 */
package kd.isc.iscb.platform.core.dc.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.script.Script;

/**
 * An external MQ server's subscription, from the host's start: start attaches each enabled subscriber, and with the licence in
 * force refuses the licensed server. Behind that check (as MessageConsumer attaches it once it has passed), the subscriber
 * listens; a message published to the publisher of the same topic is received into t_iscb_mq_data_received (kept as refused, F,
 * for the receiver's own check), and its rows, routed as the received-message task routes them, are written by the bill
 * subscription bound to the subscriber.
 */
public abstract class MqSubscriptionCases {
	/**
	 * Collects every record logged through MessageConsumer's logger while the handler is attached;
	 * flush and close do nothing because records only stay in memory.
	 */
	private final List<LogRecord> warnings = new ArrayList<LogRecord>();
	private final Handler handler = new Handler() {
		public void publish(LogRecord r) {
			warnings.add(r);
		}

		public void flush() {
		}

		public void close() {
		}
	};
	private DcFixture fx;
	private MessageQueueServer server;
	private long srv, billSub;

	/** The server's type, its bootstrap_servers, the topic (subscriber's and publisher's number). */
	protected abstract String type();

	protected abstract String servers();

	protected abstract String topic();

	@After
	public void cleanUp() throws Exception {
		// The handler is removed first, so records from later tests are not collected.
		Logger.getLogger(MessageConsumer.class.getName()).removeHandler(handler);
		if (server != null) {
			server.detachListeners();
		}
		MessageQueueManager.remove(srv);
		TestHost.update("DELETE FROM t_iscb_mq_data_received WHERE fmessage_server = ?", srv);
		TestHost.update("DELETE FROM t_iscb_mq_data_published WHERE fmessage_server = ?", srv);
		TestHost.update("DELETE FROM t_iscb_biz_execution WHERE fsubscriber = ?", billSub);
		DeleteServiceHelper.delete("isc_mq_bill_data_sub", new QFilter[] { new QFilter("id", "=", billSub) });
		// The link row written from the message has type() as its number, so it is deleted by that
		// number.
		TestHost.update("DELETE FROM t_isc_database_link_l WHERE fid IN (SELECT fid FROM t_isc_database_link WHERE fnumber = ?)", type());
		TestHost.update("DELETE FROM t_isc_database_link WHERE fnumber = ?", type());
		if (fx != null) {
			fx.close();
		}
	}

	@Test
	public void startAttachesSubscriberAndReceivedRowsAreWritten() throws Exception {
		TestHost.startEngine();
		fx = new DcFixture("MqSub" + type(), "self");
		srv = fx.save("isc_mq_server", DcFixture.map("number", "mqsub_" + type(), "name", "mqsub", "type", type(), "enable", true,
				"bootstrap_servers", servers()));
		long sub = fx.save("isc_mq_subscriber", DcFixture.map("number", topic(), "name", "mqsub", "group", srv, "enable", true, "charset", "UTF-8"));
		long pub = fx.save("isc_mq_publisher", DcFixture.map("number", topic(), "name", "mqsub", "group", srv, "enable", true, "charset", "UTF-8"));
		billSub = billSubscription(sub);

		Logger.getLogger(MessageConsumer.class.getName()).addHandler(handler);
		// Port 0 lets the host start on any free port; the HTTP server is stopped at once because
		// only the subscriber attachment done at start is checked.
		HttpServer http = Launcher.start(0);
		http.stop(0);
		boolean refused = false;
		for (LogRecord r : warnings) {
			// refused becomes true when any warning has exactly this topic's init-failed text and
			// its exception message holds the licence refusal text.
			refused |= ("MessageConsumer (" + topic() + ") init failed.").equals(r.getMessage()) && r.getThrown().getMessage().contains("没有许可");
		}
		assertTrue("start did not attach the subscriber", refused);

		// A server built from the stored record takes the listener directly, so the subscriber
		// listens even though start refused it.
		server = MessageQueueType.create(BusinessDataServiceHelper.loadSingle(srv, "isc_mq_server"));
		server.attachListener(topic(), new MessageReceiver(topic(), sub, server, srv, StandardCharsets.UTF_8, null, null));
		String msg = "{\"number\": \"" + type() + "\", \"name\": \"mqsub\"}";
		DynamicObject publisher = BusinessDataServiceHelper.loadSingle(pub, "isc_mq_publisher");
		List<DataRow> got = new ArrayList<DataRow>();
		long published = 0;
		// a consumer may skip what was sent before it joined its queues: publish again until one arrives
		for (long end = System.currentTimeMillis() + 60000; got.isEmpty() && System.currentTimeMillis() < end;) {
			// Each publish returns the id of its published row; the last one is kept to check its
			// state below.
			published = MQUtil.publish(msg, server, publisher, "MqSubscriptionCases");
			// Each publish gets up to 3 seconds for a received row to appear before the next
			// publish, within the overall 60 seconds.
			for (long next = System.currentTimeMillis() + 3000; got.isEmpty() && System.currentTimeMillis() < next; Thread.sleep(100)) {
				got = TestHost.query("SELECT * FROM t_iscb_mq_data_received WHERE fmessage_queue = ?", sub);
			}
		}
		assertTrue("nothing received", !got.isEmpty());
		// The received row keeps the published text unchanged.
		assertEquals(msg, got.get(0).get("fdata_tag"));
		assertEquals("F", String.valueOf(got.get(0).get("fstate")).trim());
		assertEquals("无许可", got.get(0).get("fstack_trace"));
		String state = null;
		// The published row can turn S only after the send is confirmed, so it is polled for up to
		// 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; !"S".equals(state) && System.currentTimeMillis() < end; Thread.sleep(100)) {
			state = String.valueOf(TestHost.query("SELECT fstate FROM t_iscb_mq_data_published WHERE fid = ?", published).get(0).get("fstate")).trim();
		}
		assertEquals("S", state);

		// Calls the receiver's handling on the stored received row and the parsed message, and it
		// must return true.
		assertTrue(MessageReceiver.handleMessage(BusinessDataServiceHelper.loadSingle(got.get(0).get("fid"), "isc_mq_data_received"), sub,
				Script.parseJson(msg)));
		List<DataRow> rows = null;
		// The row is polled for up to 10 seconds; if it never appears, rows is empty and the size
		// check fails.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			rows = TestHost.query("SELECT l.fdatabase_type, n.fname FROM t_isc_database_link l JOIN t_isc_database_link_l n ON n.fid = l.fid WHERE l.fnumber = ?",
					type());
			if (!rows.isEmpty()) {
				break;
			}
		}
		assertEquals(1, rows.size());
		assertEquals("mqsub", rows.get(0).get("fname"));
	}

	/** A bill data subscription of the subscriber that saves each row as a database link (as BizTaskTest). */
	private long billSubscription(long sub) {
		// The schema number includes type(), so each subclass uses its own number.
		long meta = fx.save("isc_metadata_schema", DcFixture.map("number", "mqsub_link_" + type(), "name", "link", "full_name", "isc_database_link",
				"type", "ENTITY", "group", fx.ds));
		DynamicObject s = BusinessDataServiceHelper.newDynamicObject("isc_mq_bill_data_sub");
		s.set("number", "MqSub" + type());
		s.set("name", "MqSub");
		s.set("enable", true);
		s.set("group", fx.ds);
		s.set("meta_data", meta);
		// message_queue binds the bill subscription to the subscriber, so the subscriber's rows
		// reach it.
		s.set("message_queue", sub);
		DynamicObjectCollection fields = s.getDynamicObjectCollection("fields");
		for (String f : new String[] { "number", "name", "database_type" }) {
			DynamicObject e = fields.addNew();
			e.set("field", f);
			e.set("candidate_key", f.equals("number"));
			e.set("default_value", f.equals("database_type") ? "DummyConnector" : null);
		}
		// A single save operation with no condition, so every routed row is written.
		s.getDynamicObjectCollection("operations").addNew().set("operation", "save/保存");
		CommonUtil.check(OperationServiceHelper.executeOperate("save", "isc_mq_bill_data_sub", new DynamicObject[] { s }, OperateOption.create()));
		return s.getLong("id");
	}
}
