/*
 * Checks the cluster monitor against rows in t_iscb_server_instance. It waits until the started
 * engine has registered its own instance as online, then inserts two extra instances: one modified
 * just now and one last modified 41 minutes ago. It makes the local instance master and runs
 * JobServerMonitor once. The monitor must then take the old row offline, keep the fresh one
 * online, and leave the local instance no longer master. @After deletes only the two inserted ids,
 * so the engine's own row stays between tests.
 */
package kd.isc.iscb.platform.core.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Timestamp;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.job.c.JobServerMonitor;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.dt.D;

/** The cluster daemons: each node registers itself; the monitor takes silent nodes offline and elects the largest online one master. */
public class JobClusterTest {
	@BeforeClass
	public static void start() {
		TestHost.startEngine();
	}

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_iscb_server_instance WHERE fid IN (-7001, -7002)");
	}

	/**
	 * Inserts an online instance whose last-modified and start times both equal the given epoch
	 * millis.
	 */
	private static void server(long id, String instance, long modified) throws Exception {
		TestHost.update("INSERT INTO t_iscb_server_instance (fid, finstance_id, fip, fis_online, flast_modified_time, fstart_time) VALUES (?, ?, 'JobClusterTest', '1', ?, ?)",
				id, instance, new Timestamp(modified), new Timestamp(modified));
	}

	private static String online(String instance) throws Exception {
		return D.s(TestHost.query("SELECT fis_online FROM t_iscb_server_instance WHERE finstance_id = ?", instance).get(0).get("fis_online"));
	}

	@Test
	public void monitorElectsTheLargestOnlineInstanceAndTakesSilentOnesOffline() throws Exception {
		// Polls every 100 ms for up to 5 s until the engine has written its own instance row; the
		// body is empty because the sleep sits in the update clause.
		for (long end = System.currentTimeMillis() + 5000; TestHost.query("SELECT fid FROM t_iscb_server_instance WHERE finstance_id = ?",
				TaskManager.getInstanceId()).isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100)) {
		}
		assertEquals("1", online(TaskManager.getInstanceId()));
		long now = System.currentTimeMillis();
		server(-7001, "ZZZ-JobClusterTest@live", now);
		// 41 * 60 * 1000 = 2,460,000 ms, so this row has been silent for 41 minutes when the
		// monitor runs.
		server(-7002, "ZZZZ-JobClusterTest@silent", now - 41 * 60 * 1000L);
		// Starting as master means losing mastership can only come from the monitor's run. The
		// silent row's id sorts after the live one, so only taking it offline keeps it out of the
		// election.
		JobEngine.setMaster(TaskManager.getInstanceId());
		new JobServerMonitor().run();
		assertEquals("0", online("ZZZZ-JobClusterTest@silent"));
		assertEquals("1", online("ZZZ-JobClusterTest@live"));
		assertFalse(JobEngine.isMaster());
	}
}
