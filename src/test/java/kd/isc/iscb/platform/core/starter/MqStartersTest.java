/*
 * Checks three MQ starters, for service flows, data-copy triggers and external APIs, by publishing
 * a message to each one's queue and reading the single log row written for it. Each test sets
 * number, which is both the key its message carries and the log's fnumber. publish polls for that
 * row and requires state S. cleanUp deletes the records saved through save in reverse order,
 * closes any data-copy fixture, clears the fixture's flows and removes the Echo service mapping.
 */
package kd.isc.iscb.platform.core.starter;

import static kd.isc.iscb.platform.core.sf.SfFixture.*;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.launcher.Launcher;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.sf.ServiceFlowHelper;
import kd.isc.iscb.platform.core.sf.SfFixture;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/** The MQ starters of service flows, data-copy triggers and external APIs: a published message runs what it names. */
public class MqStartersTest {
	private static final String P = "MqStartersTest";
	private String number;
	private DcFixture fx;
	/**
	 * Pairs of entity name and id in save order. It starts empty, so cleanUp deletes nothing for
	 * tests that save nothing.
	 */
	private Object[][] saved = new Object[0][];

	/** The host service the external API calls. */
	public static class Echo {
		public String hello(String who) {
			return "hi " + who;
		}
	}

	@BeforeClass
	public static void setUp() {
		TestHost.startEngine();
	}

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_isc_mq_starter_log WHERE fnumber = ?", number);
		SfFixture.cleanUp();
		if (fx != null) {
			fx.close();
		}
		// Deletes in reverse save order, so a record that refers to an earlier one goes first; the
		// external API goes before its data source, and the data source before its link.
		for (int i = saved.length - 1; i >= 0; i--) {
			TestHost.update("DELETE FROM t_iscb_apic_log WHERE fapi = ?", saved[i][1]);
			DeleteServiceHelper.delete((String) saved[i][0], new QFilter[] { new QFilter("id", "=", saved[i][1]) });
		}
		services().remove(P + "Echo");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> services() throws Exception {
		Field f = ServiceFactory.class.getDeclaredField("serviceMap");
		f.setAccessible(true);
		return (Map<String, String>) f.get(null);
	}

	/** Publishes {numberKey: number, params, appid, entity, operation, boid} to the queue; gives the log row once written. */
	private DataRow publish(String queue, String numberKey, Map<String, Object> params) throws Exception {
		// boid is fixed at 1 and caller is the class name. params may be null, as in the data-copy
		// test.
		Map<String, Object> m = DcFixture.map(numberKey, number, "params", params, "caller", P, "appid", "iscb", "entity", P + "_bill",
				"operation", "audit", "boid", "1");
		MQFactory.get().createSimplePublisher("iscb", queue).publish(m);
		List<DataRow> logs = Collections.emptyList();
		// Polls every 100 ms for up to ten seconds until the starter has written its log row.
		for (long end = System.currentTimeMillis() + 10000; logs.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100)) {
			logs = TestHost.query("SELECT fstate, fdetail, fdetail_tag FROM t_isc_mq_starter_log WHERE fnumber = ?", number);
		}
		assertEquals(1, logs.size());
		// The detail tag is the assertion message, so a failed run shows its detail.
		assertEquals(D.s(logs.get(0).get("fdetail_tag")), "S", D.s(logs.get(0).get("fstate")));
		return logs.get(0);
	}

	@Test
	public void serviceFlowMessageStartsTheFlowWithItsParams() throws Exception {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		node(d, "calc", "Script", "script", "y = x * 2;");
		link(d, "start", "calc", null);
		long intType = simpleType("integer");
		number = P + "_flow";
		// x is the integer input and y the output, which the Script node computes as x * 2.
		release(number, "MANUAL", d, new long[0], new Object[] { "x", intType, true, false }, new Object[] { "y", intType, false, true });

		DataRow log = publish("isc_mq_start_serviceflow", "service_process_number", DcFixture.map("x", 21));
		// The log detail holds the id of the started process. x = 21 should give y = 42.
		long proc = D.l(log.get("fdetail"));
		assertEquals("Complete", waitFor(proc, "Complete"));
		assertEquals(Collections.singletonMap("y", 42), ServiceFlowHelper.getState(proc).get("output"));
	}

	@Test
	public void dataCopyMessageRunsTheTrigger() throws Exception {
		fx = new DcFixture(P + "Dc", "self");
		fx.scheme("fqty", "ResumeOnError");
		fx.insertSource(new Object[] { 1L, "a", 10 });
		// The message names the trigger by fx.p plus _tr, and the same value is what the log is
		// looked up by.
		number = fx.p + "_tr";
		publish("isc_mq_start_datacopy", "trigger_number", null);
		// Looks up the execution started for the fixture's trigger and waits for it. The single
		// source row 1, a, 10 should then be in the target.
		Object exe = TestHost.query("SELECT fid FROM t_isc_data_copy_execution WHERE fdata_copy_trigger = ?", fx.trigger).get(0).get("fid");
		assertEquals("S", D.s(fx.waitForExecution(exe).get("fstate")));
		assertEquals(Arrays.asList("1:a:10"), fx.target());
	}

	@Test
	public void externalApiMessageCallsTheServiceOfItsLink() throws Exception {
		services().put(P + "Echo", Echo.class.getName());
		number = P + "_ext";
		long link = save("isc_database_link", "{number:'" + P + "_link', name:'l', database_type:'self', state:'S'}");
		long ds = save("isc_data_source", "{number:'" + P + "_ds', name:'d', dblink:" + link + "}");
		// The API belongs to a data source over a self link. Its one string input, who, is filled
		// from the message params.
		save("isc_apic_for_external_api", "{number:'" + number + "', name:'e', enable:'1', group:" + ds + ", service:'xapi://bos." + P
				+ "Echo.hello', inputs:[{input_field:'who', input_data_type:'string'}]}");
		// The log detail holds the call result, "hi " plus the who value.
		assertEquals("hi mq", D.s(publish("isc_mq_start_externalapi", "external_api_number", DcFixture.map("who", "mq")).get("fdetail")));
	}

	/**
	 * Saves through Launcher and appends the entity and id to saved for cleanUp. Arrays.copyOf
	 * grows the array by one on each call.
	 */
	private long save(String entity, String json) {
		long id = (Long) Launcher.save(entity, JSON.parseObject(json)).getSuccessPkIds().get(0);
		saved = Arrays.copyOf(saved, saved.length + 1);
		saved[saved.length - 1] = new Object[] { entity, id };
		return id;
	}
}
