package kd.isc.iscb.platform.core.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.connector.ischub.job.EventLogCleaner;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.task.ScheduleManager;

/** The engine's start sets going, for its account, the hourly consumption statistics and the hub event-log cleaner. */
public class EngineDaemonsTest {
	/**
	 * Each test starts the engine first, because the daemons are queued at engine start and
	 * assertQueued checks for them.
	 */
	@Before
	public void start() {
		TestHost.startEngine();
	}

	@After
	public void cleanUp() throws Exception {
		// Rows are tagged by this test's number or negative ids, so only its own rows leave the
		// shared database.
		TestHost.update("DELETE FROM t_isc_res_consume_stat WHERE fres_number = 'EngineDaemonsTest'");
		TestHost.update("DELETE FROM t_isc_res_evt_log WHERE fid IN (-1901, -1902, -1903)");
	}

	/** The current account's daemon of the class (marked * in the engine's task list) is queued. */
	private static void assertQueued(String prefix) {
		boolean queued = false;
		for (Map<String, Object> t : ScheduleManager.getTaskInfos()) {
			// An entry counts only if its class both starts with the prefix and ends with *. The
			// |= keeps a match once found.
			queued |= String.valueOf(t.get("class")).startsWith(prefix) && String.valueOf(t.get("class")).endsWith("*");
		}
		assertTrue(prefix + " not started", queued);
	}

	@Test
	public void consumptionStatisticsAreSaved() throws Exception {
		// The trailing $ matches only a nested class of IscConsumeInfo.
		assertQueued(IscConsumeInfo.class.getName() + "$");
		DynamicObject res = BusinessDataServiceHelper.newDynamicObject("isc_mq_server");
		res.set("id", -1901L);
		res.set("number", "EngineDaemonsTest");
		// One invocation 30 ms ago, so the saved statistics row has a total invoke count of 1.
		IscConsumeInfo.recordOnce(System.currentTimeMillis() - 30, res, "EngineDaemonsTest");
		IscConsumeInfo.createJob().run(); // what the queued job does each hour
		assertEquals(1, TestHost.query("SELECT fid FROM t_isc_res_consume_stat WHERE fres_number = 'EngineDaemonsTest' AND ftotal_invoke_count = 1").size());
	}

	@Test
	public void eventLogCleanerDropsOldEntries() throws Exception {
		assertQueued(EventLogCleaner.class.getName());
		long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
		// {id, state, age}: a success 2 days old, a failure 2 days old and a failure 8 days old.
		// Only -1902 is expected to remain.
		Object[][] rows = { { -1901, "S", 2 * day }, { -1902, "F", 2 * day }, { -1903, "F", 8 * day } };
		for (Object[] r : rows) {
			TestHost.update("INSERT INTO t_isc_res_evt_log (fid, fstate, fmodified_time) VALUES (?, ?, ?)", r[0], r[1],
					new Timestamp(now - (Long) r[2]));
		}
		new EventLogCleaner(RequestContext.get().getAccountId()).run(); // what the queued cleaner does each hour
		assertEquals(1, TestHost.query("SELECT fid FROM t_isc_res_evt_log WHERE fid IN (-1901, -1902, -1903)").size());
		assertEquals(-1902L, ((Number) TestHost.query("SELECT fid FROM t_isc_res_evt_log WHERE fid IN (-1901, -1902, -1903)").get(0).get("fid")).longValue());
	}
}
