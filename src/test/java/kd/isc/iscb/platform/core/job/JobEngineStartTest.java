/*
 * Boots the whole host in the same JVM through Launcher.start, with the shared test database URL
 * set as a system property. It submits a CheckSFBigLogsJob through JobEngine and polls the job's
 * row in t_isc_job_inst over plain JDBC until the row reaches COMPLETE or FAILED. The job id is
 * kept in a static field so the @AfterClass hook can stop the HTTP server and then delete exactly
 * that row.
 */
package kd.isc.iscb.platform.core.job;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.launcher.Launcher;
import kd.isc.iscb.platform.core.check.CheckSFBigLogsJob;

/** The host started in-process on iscb_test runs a job submitted through JobEngine to COMPLETE. */
public class JobEngineStartTest {
	private static final String URL = kd.isc.iscb.platform.core.TestHost.URL;
	private static HttpServer http;
	private static long jobId;

	@BeforeClass
	public static void startHost() throws Exception {
		// Must be set before Launcher.start so the host reads this database rather than its
		// default.
		System.setProperty("iscb.db.url", URL);
		http = Launcher.start(0);
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		// Null when startup threw, in which case there is nothing to stop.
		if (http != null) {
			http.stop(0);
		}
		try (Connection cn = DriverManager.getConnection(URL, "postgres", "");
				PreparedStatement ps = cn.prepareStatement("DELETE FROM t_isc_job_inst WHERE fid = ?")) {
			ps.setLong(1, jobId);
			ps.executeUpdate();
		}
	}

	@Test
	public void submittedJobCompletes() throws Exception {
		jobId = JobEngine.submit(new CheckSFBigLogsJob("JobEngineStartTest", "JobEngineStartTest"));
		String state = null;
		// Polls every 200 ms for up to 60 s. FAILED also ends the loop, so a failing job shows up
		// at once in the assertion instead of after the full timeout.
		for (long end = System.currentTimeMillis() + 60000; !"COMPLETE".equals(state) && !"FAILED".equals(state)
				&& System.currentTimeMillis() < end; Thread.sleep(200)) {
			try (Connection cn = DriverManager.getConnection(URL, "postgres", "");
					PreparedStatement ps = cn.prepareStatement("SELECT fstate FROM t_isc_job_inst WHERE fid = ?")) {
				ps.setLong(1, jobId);
				try (ResultSet rs = ps.executeQuery()) {
					// A missing row gives null, which keeps polling until the deadline; a present
					// value is trimmed before it is compared.
					state = rs.next() ? rs.getString(1).trim() : null;
				}
			}
		}
		assertEquals("COMPLETE", state);
	}
}
