/*
 * Drives the runner queue directly. Each test first writes a job row through JobEngine.submit with
 * a due time one day ahead. It then publishes a map of id, type, title and param to the
 * isc_job_runner queue in the iscb region and waits for the row to reach a final state. A
 * registered type must end COMPLETE and leave an entry in ProbeJob.RUNS. An unregistered type must
 * end FAILED with that type named in fremark. @After removes every TEST_JOB row whose title starts
 * with the class name.
 */
package kd.isc.iscb.platform.core.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mq.MQFactory;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/** A job sent as {id,type,title,param} to the queue of the MQ consumer JobRunner runs on the consumer's side. */
public class JobRunnerMqTest {
	@BeforeClass
	public static void start() {
		TestHost.startEngine();
	}

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_isc_job_inst WHERE ftype = 'TEST_JOB' AND ftitle LIKE 'JobRunnerMqTest%'");
	}

	/** The job's row, due tomorrow (so no loader takes it), and its message for the runner queue. */
	private static Map<String, Object> message(ProbeJob job, String type) {
		// The returned id goes into the message, so the consumer updates this same row.
		long id = JobEngine.submit(job, new Timestamp(System.currentTimeMillis() + 86400000L));
		Map<String, Object> m = new HashMap<>();
		m.put("id", id);
		m.put("type", type);
		m.put("title", job.getTitle());
		m.put("param", job.getParam());
		// The type comes from the argument, not the job's factory, so a test can send a type that
		// no factory knows.
		MQFactory.get().createSimplePublisher("iscb", "isc_job_runner").publish(m);
		return m;
	}

	@Test
	public void publishedJobRuns() throws Exception {
		// The param ok,50 makes the probe run for 50 ms and then succeed.
		Map<String, Object> m = message(new ProbeJob("JobRunnerMqTest.ok", "ok,50"), "TEST_JOB");
		assertEquals("COMPLETE", ProbeJob.state(ProbeJob.waitFinal(D.l(m.get("id")))));
		assertTrue(ProbeJob.RUNS.containsKey("JobRunnerMqTest.ok"));
	}

	@Test
	public void unknownTypeEndsFailed() throws Exception {
		Map<String, Object> m = message(new ProbeJob("JobRunnerMqTest.unknown", "ok"), "JobRunnerMqTest_NO_TYPE");
		DataRow row = ProbeJob.waitFinal(D.l(m.get("id")));
		assertEquals("FAILED", ProbeJob.state(row));
		// The recorded remark is the assertion message, so a failure shows what the runner wrote.
		assertTrue(D.s(row.get("fremark")), D.s(row.get("fremark")).contains("JobRunnerMqTest_NO_TYPE"));
	}
}
