/*
 * Starts a host in a JVM of its own against a database of its own, twice. The first launch, with
 * list bos_user, must exit with code 0, which shows the host created its tables. Then an overdue
 * WAITING row for the failed-event statistics job is inserted with id 1 and owner OWNER. The
 * second launch, with start, is left running. The test polls row 1 over JDBC for up to 60 s,
 * expects COMPLETE, and then expects exactly one other WAITING row with the same owner. @After
 * kills the process, drops the database with FORCE and deletes the temporary files directory.
 */
package kd.isc.iscb.platform.core.job;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.log.CountFailedEventJob;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.Hash;

/**
 * A master-only job (the failed-event statistics) overdue when the host starts: the host, started in a JVM of its own on a
 * database of its own (so that no other job loader takes the job), elects itself master before its job loader's first poll,
 * so the job runs and schedules its next run.
 */
public class MasterBeforeFirstPollTest {
	/**
	 * Named after the shared test database with a suffix, so this test never writes to the shared
	 * one.
	 */
	private static final String DB = TestHost.DB + "_master", URL = "jdbc:postgresql://localhost:5432/" + DB;
	/**
	 * Math.abs of the hash of the job class name. The same value goes into fparam and fjob_owner,
	 * and the final query finds the next run by it.
	 */
	private static final long OWNER = Math.abs(Hash.mur("CountFailedEventJob"));
	private Process host;
	private File files;

	@After
	public void cleanUp() throws Exception {
		if (host != null) {
			// Waits for the process to exit before its database is dropped.
			host.destroy();
			host.waitFor();
		}
		// WITH (FORCE) lets PostgreSQL drop the database even while the host still holds
		// connections.
		TestHost.update("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
		if (files != null) {
			org.apache.kafka.common.utils.Utils.delete(files);
		}
	}

	private Process launch(String... args) throws Exception {
		// Uses the running JVM's java binary and classpath. The host gets its own database URL and
		// files directory through system properties.
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-Discb.db.url=" + URL, "-Discb.http.port=0", "-Discb.files.dir=" + files, "-cp", System.getProperty("java.class.path"),
				"kd.bos.launcher.Launcher"));
		cmd.addAll(Arrays.asList(args));
		// Both output streams go to host.log in the temporary directory, which cleanUp deletes.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(files, "host.log")).start();
	}

	private static List<DataRow> query(String sql, Object... params) throws Exception {
		try (Connection cn = DriverManager.getConnection(URL, "postgres", "")) {
			// Connects to this test's own database, not TestHost's; each call opens and closes its
			// own connection.
			return DbUtil.executeList(cn, sql, Arrays.asList(params), null);
		}
	}

	@Test
	public void overdueMasterJobRunsAtStart() throws Exception {
		TestHost.update("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
		TestHost.update("CREATE DATABASE " + DB);
		files = Files.createTempDirectory("iscb-master").toFile();
		// The list command makes the host create its schema and then exit; a nonzero code would
		// mean that run failed.
		assertEquals(0, launch("list", "bos_user").waitFor()); // the host makes its tables
		// One minute in the past, so the job is already overdue when the host starts.
		Timestamp due = new Timestamp(System.currentTimeMillis() - 60000);
		try (Connection cn = DriverManager.getConnection(URL, "postgres", "")) {
			// The placeholders bind in order: type, param (OWNER as text), scheduled time, owner,
			// created time and modified time, with every time set to due.
			DbUtil.executeUpdate(cn, "INSERT INTO t_isc_job_inst (fid, ftype, ftitle, fparam, fstate, fscheduled_time, fjob_owner, fcreator, fcreated_time,"
					+ " fmodified_time, fhost, fremark) VALUES (1, ?, 'MasterBeforeFirstPollTest', ?, 'WAITING', ?, ?, 1, ?, ?, ' ', ' ')",
					Arrays.<Object>asList(CountFailedEventJob.FACTORY.getType(), String.valueOf(OWNER), due, OWNER, due, due), null);
		}
		host = launch("start");
		String state = null;
		// Polls every 200 ms; FAILED also ends the loop, and the value is converted to a string
		// and trimmed before comparing.
		for (long end = System.currentTimeMillis() + 60000; !"COMPLETE".equals(state) && !"FAILED".equals(state) && System.currentTimeMillis() < end; Thread.sleep(200)) {
			state = String.valueOf(query("SELECT fstate FROM t_isc_job_inst WHERE fid = 1").get(0).get("fstate")).trim();
		}
		assertEquals("COMPLETE", state);
		// Exactly one other WAITING row for this owner shows the run scheduled a single next run.
		assertEquals("the job's next run", 1, query("SELECT fid FROM t_isc_job_inst WHERE fjob_owner = ? AND fid <> 1 AND fstate = 'WAITING'", OWNER).size());
	}
}
