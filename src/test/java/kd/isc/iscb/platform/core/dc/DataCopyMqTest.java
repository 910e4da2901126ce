/*
 * Copies two pushed rows into a queue of an internal RabbitMQ server instead of a table. The test
 * saves an MQ server and a publisher through the save operation, then points the scheme at the
 * publisher. It registers a consumer that collects messages into a blocking queue and pushes the
 * rows. It checks both messages' fname values, the published records in state S, and an empty
 * fixture target. cleanUp deletes published records, then the publisher and the server with their
 * _l rows, removing rows that refer to others before those they refer to.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.isc.iscb.util.misc.Json;

/** A scheme whose target is a topic of the host's internal RabbitMQ (in-JVM MQ): each row is published and recorded. */
public class DataCopyMqTest {
	/**
	 * Used both as the publisher's number and as the name the consumer registers under, so both
	 * must match.
	 */
	private static final String QUEUE = "iscbtest.datacopymqtest";
	private DcFixture fx;
	/**
	 * The ids are kept so that cleanUp can delete the records saved by the test.
	 */
	private long server, publisher;

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_iscb_mq_data_published WHERE fmessage_queue = ?", publisher);
		TestHost.update("DELETE FROM t_iscb_mq_publisher_l WHERE fid = ?", publisher);
		TestHost.update("DELETE FROM t_iscb_mq_publisher WHERE fid = ?", publisher);
		TestHost.update("DELETE FROM t_iscb_mq_server_l WHERE fid = ?", server);
		TestHost.update("DELETE FROM t_iscb_mq_server WHERE fid = ?", server);
		if (fx != null) {
			fx.close();
		}
	}

	/**
	 * kv alternates field names and values; an odd length throws at kv[i + 1]. The save
	 * operation's result is passed to CommonUtil.check, and the id it assigned is returned.
	 */
	private static long save(String entity, Object... kv) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		CommonUtil.check(OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] { o }, OperateOption.create()));
		return o.getLong("id");
	}

	@Test
	public void rowsArePublishedToInternalQueue() throws Exception {
		fx = new DcFixture("DcMq", "self");
		server = save("isc_mq_server", "number", "dcmq_server", "name", "dcmq", "type", "InternalRabbit", "enable", true);
		publisher = save("isc_mq_publisher", "number", QUEUE, "name", "dcmq", "group", server, "enable", true, "charset", "UTF-8");
		// target_mq_publisher sends each row to the publisher's queue instead of the target table.
		fx.scheme("fqty", "ResumeOnError", "target_mq_publisher", publisher);
		BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		// The listener only collects the message; decoding and checks happen on the test thread.
		MQFactory.register(QUEUE, (m, id, resend, acker) -> received.add(m));

		java.util.Map<String, Object> r = DataCopyOpenApi.push(fx.p + "_tr",
				Arrays.asList(DcFixture.map("fid", 1L, "fname", "a", "fqty", 1), DcFixture.map("fid", 2L, "fname", "b", "fqty", 2)));
		assertEquals(r.toString(), Boolean.TRUE, r.get("success"));

		List<String> names = new ArrayList<String>();
		// Each of the two messages gets up to 10 seconds; a missing one fails, naming its index.
		for (int i = 0; i < 2; i++) {
			Object m = received.poll(10, TimeUnit.SECONDS);
			assertTrue("message " + i, m != null);
			// A message arrives as bytes or another object: bytes are decoded as UTF-8, the
			// publisher's charset, then parsed as JSON to read fname.
			names.add(String.valueOf(((java.util.Map<?, ?>) Json.toObject(m instanceof byte[] ? new String((byte[]) m, "UTF-8") : String.valueOf(m)))
					.get("fname")));
		}
		// Sorted because the two messages may arrive in either order.
		Collections.sort(names);
		assertEquals(Arrays.asList("a", "b"), names);
		// One published record is expected per row; the first one is checked for state S.
		List<DataRow> pub = TestHost.query("SELECT fstate FROM t_iscb_mq_data_published WHERE fmessage_queue = ?", publisher);
		assertEquals(2, pub.size());
		assertEquals("S", String.valueOf(pub.get(0).get("fstate")).trim());
		// The rows went to the queue, so the table target stays empty.
		assertEquals(Collections.emptyList(), fx.target());
	}
}
