package kd.isc.iscb.platform.core.job;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.junit.After;
import org.junit.Test;

import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.log.CountFailedEventJob;
import kd.isc.iscb.util.misc.Hash;

/**
 * A master-only job (the failed-event statistics) overdue when the host starts: the host's start in a JVM of its own, the only
 * online server, elects itself master before its job loader's first poll, so the job runs and schedules its next run.
 */
public class MasterBeforeFirstPollTest {
	private static final long OWNER = Math.abs(Hash.mur("CountFailedEventJob"));
	private Process host;
	private File files;

	@After
	public void cleanUp() throws Exception {
		if (host != null) {
			host.destroy();
			host.waitFor();
		}
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fjob_owner = ?", OWNER);
		if (files != null) {
			org.apache.kafka.common.utils.Utils.delete(files);
		}
	}

	@Test
	public void overdueMasterJobRunsAtStart() throws Exception {
		TestHost.boot();
		TestHost.update("DELETE FROM t_isc_job_inst WHERE fjob_owner = ?", OWNER);
		TestHost.update("UPDATE t_iscb_server_instance SET fis_online = '0'");
		Timestamp due = new Timestamp(System.currentTimeMillis() - 60000);
		TestHost.update("INSERT INTO t_isc_job_inst (fid, ftype, ftitle, fparam, fstate, fscheduled_time, fjob_owner, fcreator, fcreated_time, fmodified_time, fhost, fremark)"
				+ " VALUES (-1904, ?, 'MasterBeforeFirstPollTest', ?, 'WAITING', ?, ?, 1, ?, ?, ' ', ' ')", CountFailedEventJob.FACTORY.getType(),
				String.valueOf(OWNER), due, OWNER, due, due);
		files = Files.createTempDirectory("iscb-master").toFile();
		host = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-Discb.db.url=" + TestHost.URL, "-Discb.http.port=0", "-Discb.files.dir=" + files, "-cp", System.getProperty("java.class.path"),
				"kd.bos.launcher.Launcher", "start").redirectErrorStream(true).redirectOutput(new File(files, "host.log")).start();
		assertEquals("COMPLETE", TestHost.waitForJob(-1904));
		assertEquals("the job's next run", 1, TestHost.query("SELECT fid FROM t_isc_job_inst WHERE fjob_owner = ? AND fid <> -1904 AND fstate = 'WAITING'", OWNER).size());
	}
}
