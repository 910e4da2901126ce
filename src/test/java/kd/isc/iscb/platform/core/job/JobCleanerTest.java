package kd.isc.iscb.platform.core.job;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.job.c.JobServerCleaner;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/** The engine's housekeeping: JobCleaner keeps finished jobs 1 h and failed ones 7 days; JobServerCleaner drops servers silent 24 h. */
public class JobCleanerTest {
	/**
	 * One hour in milliseconds.
	 */
	private static final long H = 3600000L;

	@BeforeClass
	public static void start() {
		TestHost.startEngine();
	}

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fid BETWEEN -7106 AND -7101");
		TestHost.update("DELETE FROM t_iscb_server_instance WHERE fid IN (-7101, -7102)");
	}

	/**
	 * Returns the fid of each row in the query's order.
	 */
	private static List<Long> left(String sql) throws Exception {
		List<Long> ids = new ArrayList<Long>();
		for (DataRow r : TestHost.query(sql)) {
			ids.add(D.l(r.get("fid")));
		}
		return ids;
	}

	@Test
	public void cleanerDeletesOnlyOldFinishedAndFailedJobs() throws Exception {
		long now = System.currentTimeMillis();
		// {id, state, age}. -7101 COMPLETE 2 h and -7103 TERMINATED 2 h are past 1 h and go. -7102
		// COMPLETE 10 min stays. -7104 FAILED 2 days stays. -7105 FAILED 8 days goes. -7106
		// CREATED is unfinished and stays.
		Object[][] rows = { { -7101L, "COMPLETE", 2 * H }, { -7102L, "COMPLETE", H / 6 }, { -7103L, "TERMINATED", 2 * H },
				{ -7104L, "FAILED", 48 * H }, { -7105L, "FAILED", 8 * 24 * H }, { -7106L, "CREATED", 8 * 24 * H } };
		for (Object[] r : rows) {
			Timestamp t = new Timestamp(now - (Long) r[2]);
			TestHost.update("INSERT INTO t_isc_job_inst (fid, ftype, ftitle, fstate, fscheduled_time, fcreated_time, fmodified_time) VALUES (?, 'JobCleanerTest', 'JobCleanerTest', ?, ?, ?, ?)",
					r[0], r[1], t, t, t);
		}
		new JobCleaner().run();
		// ORDER BY fid on negative ids lists -7106 first.
		assertEquals("[-7106, -7104, -7102]", left("SELECT fid FROM t_isc_job_inst WHERE fid BETWEEN -7106 AND -7101 ORDER BY fid").toString());
	}

	@Test
	public void serverCleanerDropsInstancesSilentForADay() throws Exception {
		long now = System.currentTimeMillis();
		// Silent 25 h, past the 24 h limit. -7102, silent 23 h, is kept.
		TestHost.update("INSERT INTO t_iscb_server_instance (fid, finstance_id, fip, fis_online, flast_modified_time, fstart_time) VALUES (-7101, 'JobCleanerTest@old', 'x', '0', ?, ?)",
				new Timestamp(now - 25 * H), new Timestamp(now - 25 * H));
		TestHost.update("INSERT INTO t_iscb_server_instance (fid, finstance_id, fip, fis_online, flast_modified_time, fstart_time) VALUES (-7102, 'JobCleanerTest@recent', 'x', '0', ?, ?)",
				new Timestamp(now - 23 * H), new Timestamp(now - 23 * H));
		new JobServerCleaner().run();
		assertEquals("[-7102]", left("SELECT fid FROM t_iscb_server_instance WHERE fid IN (-7101, -7102)").toString());
	}
}
