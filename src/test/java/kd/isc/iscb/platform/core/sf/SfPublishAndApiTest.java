/*
 * Exercises two service-flow features against the test host: a MessagePublisher node sending rows
 * to a queue, and a service-flow API published through OpenApi and called at its gateway path.
 * publisherFlow builds the publisher flow lazily and shares it through static fields with both
 * publisher tests. A handler registered with MQFactory drops each message into the received queue
 * that those tests poll. cleanUp deletes the published-data records, the publisher and server, the
 * API log, gateway service and API records, and then the fixture's flows.
 */
package kd.isc.iscb.platform.core.sf;

import static kd.isc.iscb.platform.core.sf.SfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.launcher.Launcher;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.api.openapi.OpenApi;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.misc.Json;

/** A MessagePublisher node publishing to the host's in-JVM MQ; a flow started through its service-flow API at the gateway. */
public class SfPublishAndApiTest {
	private static final String P = "SfPublishAndApiTest";
	private static final String QUEUE = "iscbtest.sfpublishandapitest";
	/**
	 * Ids of saved records shared across tests. pubFlow stays 0 until publisherFlow first builds
	 * the flow; the others are what cleanUp deletes.
	 */
	private static long intType, anyType, server, publisher, api, pubFlow;
	/**
	 * Static, so it keeps messages across tests until they are polled.
	 */
	private static final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

	@BeforeClass
	public static void setUp() {
		TestHost.startEngine();
		intType = simpleType("integer");
		anyType = simpleType("variant");
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_iscb_mq_data_published WHERE fmessage_queue = ?", publisher);
		for (String t : new String[] { "t_iscb_mq_publisher", "t_iscb_mq_server" }) {
			// The loop covers both the publisher and server tables, picks the id by table name,
			// and deletes from each _l table before its main table.
			long id = t.endsWith("publisher") ? publisher : server;
			TestHost.update("DELETE FROM " + t + "_l WHERE fid = ?", id);
			TestHost.update("DELETE FROM " + t + " WHERE fid = ?", id);
		}
		TestHost.update("DELETE FROM t_iscb_apic_log WHERE fapi = ?", api);
		// The gateway service row is found by the URL format built from the API number. This is
		// the same path the test calls, without the /kapi prefix.
		TestHost.update("DELETE FROM t_open_apiservice WHERE furlformat = ?", "/app/iscb/sf_" + P + "_api");
		TestHost.update("DELETE FROM t_iscb_apic_by_sf_l WHERE fid = ?", api);
		TestHost.update("DELETE FROM t_iscb_apic_by_sf WHERE fid = ?", api);
		SfFixture.cleanUp();
	}

	private static long save(String entity, Object... kv) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		CommonUtil.check(OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] { o }, OperateOption.create()));
		return o.getLong("id");
	}

	/** The released flow whose MessagePublisher node publishes field fname of its input rows into QUEUE (received); made once. */
	private static long publisherFlow() {
		// Guards the server, publisher, handler registration and release so they happen once per
		// class run, whichever publisher test runs first.
		if (pubFlow == 0) {
			server = save("isc_mq_server", "number", P + "_server", "name", P, "type", "InternalRabbit", "enable", true);
			publisher = save("isc_mq_publisher", "number", QUEUE, "name", P, "group", server, "enable", true, "charset", "UTF-8");
			// Registers a consumer for QUEUE that adds each message body to received and ignores
			// the id, the resend flag and the acker.
			MQFactory.register(QUEUE, (m, id, resend, acker) -> received.add(m));

			Map<String, Object> d = new LinkedHashMap<String, Object>();
			node(d, "start", "ManualStarter");
			Map<String, Object> n = node(d, "pub", "MessagePublisher");
			// meta_data names the flow variable rows as the input, and pub_topic ties the node to
			// QUEUE and the saved publisher id. entryentity_field keeps only fname in each
			// published message.
			n.put("meta_data", Collections.singletonMap("var", "rows"));
			n.put("pub_topic", DcFixture.map("var", QUEUE, "id", publisher));
			n.put("entryentity_field", Arrays.asList(Collections.singletonMap("field_name", "fname")));
			link(d, "start", "pub", null);
			// Releases a MANUAL flow bound to the publisher record, with rows as a variant
			// variable. The returned id is cached in pubFlow.
			pubFlow = release(P + "pub", "MANUAL", d, new Object[] { "isc_mq_publisher", publisher }, new Object[] { "rows", anyType, true, false, true });
		}
		return pubFlow;
	}

	/** Each row of the variable is published as one message with only the chosen fields. */
	@Test
	public void messagePublisherNodePublishesRows() throws Exception {
		long proc = ServiceFlowEngine.createAndStart(publisherFlow(), new Object[] { Arrays.asList(DcFixture.map("fname", "a", "fqty", 1),
				DcFixture.map("fname", "b", "fqty", 2)) });
		assertEquals("Complete", waitFor(proc, "Complete"));
		List<String> got = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			// Two messages are expected, one per row, each waited for up to ten seconds.
			Object m = received.poll(10, TimeUnit.SECONDS);
			assertTrue("message " + i, m != null);
			// A body may arrive as bytes or as another object, so bytes are decoded as UTF-8
			// before Json.toObject. The string form of the parsed map, such as {fname=a}, is what
			// gets compared.
			got.add(String.valueOf(Json.toObject(m instanceof byte[] ? new String((byte[]) m, "UTF-8") : String.valueOf(m))));
		}
		// Sorted so arrival order does not matter. The expected strings hold only fname, which
		// shows that fqty was left out of each message.
		Collections.sort(got);
		assertEquals(Arrays.asList("{fname=a}", "{fname=b}"), got);
	}

	/** A variable holding no row (as a retrieval that found none leaves it) completes the flow and publishes nothing. */
	@Test
	public void messagePublisherNodeWithoutRowsPublishesNothing() throws Exception {
		// Runs the shared flow with a null rows value and expects Complete.
		run(publisherFlow(), "Complete", (Object) null);
		// A two-second poll that returns null shows nothing was published.
		assertEquals(null, received.poll(2, TimeUnit.SECONDS));
	}

	/** The flow's API (isc_apic_by_sf) published to the gateway runs the flow synchronously and answers its outputs. */
	@Test
	public void serviceFlowApiRunsFlowAtGateway() throws Exception {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		node(d, "calc", "Script", "script", "y = x * 3;");
		link(d, "start", "calc", null);
		// Releases a MANUAL flow with no bound records, an integer input x and an integer output y
		// that the Script node computes as x * 3.
		release(P + "api", "MANUAL", d, new long[0], new Object[] { "x", intType, true, false }, new Object[] { "y", intType, false, true });
		// Saves the API record pointing at the flow just released, which lastFlow returns. cleanUp
		// removes the log rows for this API id.
		api = save("isc_apic_by_sf", "number", P + "_api", "name", P, "enable", "1", "record_log", true, "service_flow", lastFlow());
		// Builds and saves the gateway service from the loaded API record, which makes the path
		// below callable.
		new OpenApi(BusinessDataServiceHelper.loadSingle(api, "isc_apic_by_sf")).buildOpenApiAndSave();

		// The gateway path is /kapi/app/iscb/sf_ plus the API number. The body sets x to 4, so y
		// is expected as 4 * 3 = 12.
		ApiResult r = Launcher.api("/kapi/app/iscb/sf_" + P + "_api?caller=t", "{\"x\":4}");
		assertTrue(r.getMessage(), r.getSuccess());
		Map<?, ?> out = (Map<?, ?>) r.getData();
		assertEquals(Collections.singletonMap("y", 12), out.get("output"));
		// The answer also carries the process id, and that process is waited for until it reaches
		// Complete.
		assertEquals("Complete", waitFor(((Number) out.get("id")).longValue(), "Complete"));
	}
}
