/*
 * Checks that a released flow whose start node is a MessageStarter bound to one MQ subscriber
 * starts one process per row handed to TaskUtil.startSfTasks for that subscriber. The test saves
 * an MQ server and a subscriber in its group, builds the diagram with the SfFixture node and link
 * helpers, and releases it against the subscriber id. It then feeds two rows and reads each
 * process's output. The static server and sub ids are shared with cleanUp, which deletes them
 * after SfFixture.cleanUp.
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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.dc.mq.TaskUtil;
import kd.isc.iscb.platform.core.util.CommonUtil;

/** A MessageStarter flow: its release binds it to the subscriber; each received row starts a process with the row in its variable. */
public class SfMessageStarterTest {
	private static final String P = "SfMessageStarterTest";
	/**
	 * Ids of the saved MQ server and subscriber. They are set by the test and read by cleanUp, and
	 * stay 0 if the test stops before saving them.
	 */
	private static long server, sub;

	@BeforeClass
	public static void setUp() {
		TestHost.startEngine();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		SfFixture.cleanUp();
		// Each record is removed from its _l table and its main table by the same fid. The
		// subscriber goes before the server its group field points to.
		TestHost.update("DELETE FROM t_iscb_mq_subscriber_l WHERE fid = ?", sub);
		TestHost.update("DELETE FROM t_iscb_mq_subscriber WHERE fid = ?", sub);
		TestHost.update("DELETE FROM t_iscb_mq_server_l WHERE fid = ?", server);
		TestHost.update("DELETE FROM t_iscb_mq_server WHERE fid = ?", server);
	}

	/**
	 * Builds a new entity object from alternating field-name and value arguments, runs its save
	 * operation and returns the id it was given. kv must have an even length, since an odd count
	 * reads past the end of kv. The operation result goes through CommonUtil.check before the id
	 * is read.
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
	public void eachReceivedRowStartsAProcess() throws Exception {
		server = save("isc_mq_server", "number", P, "name", P, "type", "InternalRabbit", "enable", true);
		// The subscriber's number, iscbtest. plus the class name, is what the MessageStarter node
		// below refers to. Its group is the server just saved.
		sub = save("isc_mq_subscriber", "number", "iscbtest." + P, "name", P, "group", server, "enable", true, "charset", "UTF-8");
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		// The start node names the subscriber by number and puts each received row into the
		// variable msg. The Script node then copies msg.name into name.
		node(d, "start", "MessageStarter", "mq_subscriber", "iscbtest." + P, "variables_value", "msg");
		node(d, "get", "Script", "script", "name = msg.name;");
		link(d, "start", "get", null);
		// Releases the flow as a MESSAGE flow bound to the subscriber id, declaring the variables
		// msg (variant) and name (string).
		release(P, "MESSAGE", d, "isc_mq_subscriber", new long[] { sub }, new Object[] { "msg", simpleType("variant"), false, false },
				new Object[] { "name", simpleType("string"), false, true });

		// Two rows for the bound subscriber should yield two process ids in row order, so the
		// names read back are expected as a then b.
		List<Long> procs = TaskUtil.startSfTasks(sub, Arrays.asList(DcFixture.map("name", "a"), DcFixture.map("name", "b")));
		assertEquals(2, procs.size());
		List<Object> names = new ArrayList<Object>();
		for (long proc : procs) {
			assertEquals("Complete", waitFor(proc, "Complete"));
			// Each process must reach Complete before the output map in its state is read for
			// name.
			names.add(((Map<?, ?>) ServiceFlowHelper.getState(proc).get("output")).get("name"));
		}
		assertEquals(Arrays.asList("a", "b"), names);
		// An id one past the subscriber's is expected to have no bound flow, so no process starts.
		assertTrue(TaskUtil.startSfTasks(sub + 1, Collections.singletonList(DcFixture.map("name", "c"))).isEmpty());
	}
}
