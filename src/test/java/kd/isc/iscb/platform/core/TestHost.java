package kd.isc.iscb.platform.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.launcher.Launcher;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;

/** The host, booted once per test JVM on the test database iscb_test (or -Discb.test.db), as the launcher boots it. */
public final class TestHost {
	/**
	 * The database name can be overridden with -Discb.test.db; the URL always points at
	 * localhost:5432.
	 */
	public static final String DB = System.getProperty("iscb.test.db", "iscb_test");
	public static final String URL = "jdbc:postgresql://localhost:5432/" + DB;
	/**
	 * Guarded by the lock on startEngine, so the job engine starts at most once per JVM. boot()
	 * itself runs on every call.
	 */
	private static boolean engine;

	/** Tables from the metadata, the request context of the settings, ISC's MQ consumers. */
	public static void boot() {
		System.setProperty("iscb.db.url", URL);
		Launcher.boot();
	}

	/** boot() and the job engine's start, as the launcher's start does. */
	public static synchronized void startEngine() {
		boot();
		if (!engine) {
			JobEngine.start();
			engine = true;
		}
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(URL, "postgres", "");
	}

	public static List<DataRow> query(String sql, Object... params) throws SQLException {
		try (Connection cn = connect()) {
			return DbUtil.executeList(cn, sql, java.util.Arrays.asList(params), null);
		}
	}

	public static void update(String sql, Object... params) throws SQLException {
		try (Connection cn = connect()) {
			DbUtil.executeUpdate(cn, sql, java.util.Arrays.asList(params), null);
		}
	}

	/** Waits (at most 60 s) until the job's row in t_isc_job_inst is COMPLETE or FAILED, and gives its state. */
	public static String waitForJob(long jobId) throws Exception {
		String state = null;
		// Polls every 200 ms. After 60 s it returns the last state seen, which may be null or not
		// final, instead of throwing.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			List<DataRow> rows = query("SELECT fstate FROM t_isc_job_inst WHERE fid = ?", jobId);
			// trim drops any padding of a fixed-width column before the comparison.
			state = rows.isEmpty() ? null : String.valueOf(rows.get(0).get("fstate")).trim();
			if ("COMPLETE".equals(state) || "FAILED".equals(state)) {
				break;
			}
		}
		return state;
	}

	/** Runs java on this class path with the given arguments (options, main class, its arguments); asserts exit 0 and gives the output. */
	public static String java(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		File out = File.createTempFile("TestHost", ".out");
		// Output goes to a file rather than a pipe, so a chatty child cannot block on a full pipe
		// buffer. stderr is merged into it, and waitFor has no timeout.
		int code = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start().waitFor();
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		// The temp file is removed before the assertion, so a failing run does not leave it
		// behind.
		out.delete();
		// The output is the assertion message, so a non-zero exit shows what the child printed.
		assertEquals(text, 0, code);
		return text;
	}

	private TestHost() {
	}
}
