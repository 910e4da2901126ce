/*
 * Saves three entities: a message server of type InternalRabbit, a publisher whose number is the
 * queue name, and a bill data publish listener with a format script. A consumer registered on that
 * queue through MQFactory collects what arrives. Two rows published through the listener must
 * arrive as "no a" and "no b" and leave two rows in t_iscb_mq_data_published. Republishing the
 * second row must send it once more and raise its retry count to 1. Every saved entity is recorded
 * in made so cleanup deletes it from its table and the matching _l table.
 */
package kd.isc.iscb.platform.core.dc.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.db.DataRow;

/** Entity events published to a topic of the internal RabbitMQ, each row formatted by the listener's script; a republish sends it again. */
public class EntityEventPublisherTest {
	private static final String QUEUE = "iscbtest.entityeventpublishertest";
	private final List<Object[]> made = new ArrayList<Object[]>();

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_iscb_mq_data_published WHERE fdata_producer = 'E:EntityEventPublisherTest'");
		for (Object[] m : made) {
			TestHost.update("DELETE FROM " + m[0] + "_l WHERE fid = ?", m[1]);
			TestHost.update("DELETE FROM " + m[0] + " WHERE fid = ?", m[1]);
		}
	}

	/**
	 * Sets the alternating key/value arguments on a new object, fails through CommonUtil.check if
	 * the save does not succeed, and returns the new id.
	 */
	private long save(String entity, Object... kv) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		CommonUtil.check(OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] { o }, OperateOption.create()));
		// The alias is the entity's table name; cleanup uses it with the primary key.
		made.add(new Object[] { o.getDataEntityType().getAlias(), o.getPkValue() });
		return o.getLong("id");
	}

	private static String text(Object m) throws Exception {
		// A message may arrive as bytes or as another object; bytes are decoded as UTF-8, the
		// charset set on the publisher.
		return m instanceof byte[] ? new String((byte[]) m, "UTF-8") : String.valueOf(m);
	}

	@Test
	public void rowsArePublishedFormattedAndRepublished() throws Exception {
		TestHost.boot();
		long server = save("isc_mq_server", "number", "EntityEventPublisherTest", "name", "eep", "type", "InternalRabbit", "enable", true);
		long publisher = save("isc_mq_publisher", "number", QUEUE, "name", "eep", "group", server, "enable", true, "charset", "UTF-8");
		long listener = save("isc_mq_bill_data_pub", "number", "EntityEventPublisherTest", "name", "eep", "enable", true, "message_queue", publisher,
				"format_script", "return \"no \" + $data.fname;");
		BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		// The consumer only adds each message to the blocking queue, which hands it to the test
		// thread.
		MQFactory.register(QUEUE, (m, id, resend, acker) -> received.add(m));

		EntityEventPublisher.publish(listener, Arrays.asList(kd.isc.iscb.platform.core.dc.DcFixture.map("fname", "a"),
				kd.isc.iscb.platform.core.dc.DcFixture.map("fname", "b")));
		// the host's queue delivers on pool threads, so the two may arrive in either order
		List<String> got = new ArrayList<String>(Arrays.asList(text(received.poll(10, TimeUnit.SECONDS)),
				text(received.poll(10, TimeUnit.SECONDS))));
		java.util.Collections.sort(got);
		assertEquals(Arrays.asList("no a", "no b"), got);
		List<DataRow> rows = TestHost.query("SELECT fid, fstate FROM t_iscb_mq_data_published WHERE fmessage_queue = ? ORDER BY fid", publisher);
		assertEquals(2, rows.size());
		// Only the first row's state is checked here; the second row's state is checked after the
		// republish.
		assertEquals("S", String.valueOf(rows.get(0).get("fstate")).trim());

		// The second row (by fid) is republished: the message formatted as "no b".
		MQUtil.republish(Arrays.asList(rows.get(1).get("fid")));
		assertEquals("no b", text(received.poll(10, TimeUnit.SECONDS)));
		// A null from the short poll shows the republish sent exactly one message.
		assertNull(received.poll(200, TimeUnit.MILLISECONDS));
		DataRow r = TestHost.query("SELECT fstate, fretry_count FROM t_iscb_mq_data_published WHERE fid = ?", rows.get(1).get("fid")).get(0);
		assertEquals("S", String.valueOf(r.get("fstate")).trim());
		// The retry count is 1 after a single republish.
		assertEquals(1, ((Number) r.get("fretry_count")).intValue());
	}
}
