/*
 * Checks that DataCopyTaskUtil.createJobSchedule turns an auto trigger into an enabled host
 * schedule tied to the trigger's job. Running that job by hand must start a TIMER execution that
 * copies the source row, and disableJobSchedule must then switch the job off. cleanUp removes the
 * host's job parameter, schedule and job rows found by the number "iscb-" plus the trigger number.
 * It removes the ISC_DATA_COPY_TASK definition only if that definition was absent when the test
 * began.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.db.DataRow;

/** Scheduling of an "auto" trigger on the host's schedule (DataCopyTaskUtil) and the scheduled run (DataCopyTask). */
public class DataCopyScheduleTest {
	private DcFixture fx;
	/**
	 * Read before the schedule is created, so cleanUp deletes the ISC_DATA_COPY_TASK definition
	 * only when it did not exist at the start; a definition that was already there is left in
	 * place.
	 */
	private boolean defineExisted;

	@After
	public void cleanUp() throws Exception {
		if (fx != null) {
			// Job parameters go first because the subquery finds them through t_sch_job; deleting
			// the job row before them would leave them unmatched.
			TestHost.update("DELETE FROM t_sch_job_param WHERE fid IN (SELECT fid FROM t_sch_job WHERE fnumber = ?)", "iscb-" + fx.p + "_tr");
			TestHost.update("DELETE FROM t_sch_schedule WHERE fnumber = ?", "iscb-" + fx.p + "_tr");
			TestHost.update("DELETE FROM t_sch_job WHERE fnumber = ?", "iscb-" + fx.p + "_tr");
			if (!defineExisted) {
				TestHost.update("DELETE FROM t_sch_taskdefine_param WHERE fid IN (SELECT fid FROM t_sch_taskdefine WHERE fnumber = 'ISC_DATA_COPY_TASK')");
				TestHost.update("DELETE FROM t_sch_taskdefine WHERE fnumber = 'ISC_DATA_COPY_TASK'");
			}
			fx.close();
		}
	}

	/** createJobSchedule makes an enabled sch_job + sch_schedule with the cron; the host runs the job: a TIMER execution copies. */
	@Test
	public void scheduledTriggerRunsThroughHostScheduleJob() throws Exception {
		// The engine is started first because the execution that the scheduled job creates is
		// polled below until it finishes.
		TestHost.startEngine();
		fx = new DcFixture("DcSchedule", "self");
		defineExisted = !TestHost.query("SELECT fid FROM t_sch_taskdefine WHERE fnumber = 'ISC_DATA_COPY_TASK'").isEmpty();
		fx.scheme("fqty", "ResumeOnError");
		fx.insertSource(new Object[] { 5L, "e", 50 });
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(fx.trigger, "isc_data_copy_trigger");
		// These fields are set only on the loaded object and are not saved before
		// createJobSchedule receives it.
		trigger.set("trigger_type", "auto");
		trigger.set("interval", "0");
		trigger.set("schedule", "0 0 1 * * ?");
		trigger.set("validated_time", new Timestamp(System.currentTimeMillis()));
		DataCopyTaskUtil.createJobSchedule(trigger);

		// Reloaded to read job_define_id after createJobSchedule; the assertions below expect it
		// to equal the schedule's fjob.
		trigger = BusinessDataServiceHelper.loadSingle(fx.trigger, "isc_data_copy_trigger");
		String jobId = String.valueOf(trigger.get("job_define_id"));
		List<DataRow> sch = TestHost.query("SELECT fplan, fstatus, fjob FROM t_sch_schedule WHERE fnumber = ?", "iscb-" + fx.p + "_tr");
		assertEquals("0 0 1 * * ?", sch.get(0).get("fplan"));
		// Values are compared after trim so padding in the stored status does not matter; "1" is
		// checked here, and "0" is checked on the job once it is disabled.
		assertEquals("1", String.valueOf(sch.get(0).get("fstatus")).trim());
		assertEquals(jobId, String.valueOf(sch.get(0).get("fjob")));

		// runJob starts the job at once instead of waiting for the cron. The execution row must
		// already exist right afterwards with finit_type TIMER, and only its state is waited for.
		ServiceFactory.getService(ScheduleManager.class).runJob(jobId);
		DataRow exe = TestHost.query("SELECT fid, finit_type FROM t_isc_data_copy_execution WHERE fdata_copy_trigger = ?", fx.trigger).get(0);
		assertEquals("TIMER", exe.get("finit_type"));
		assertEquals("S", String.valueOf(fx.waitForExecution(exe.get("fid")).get("fstate")).trim());
		assertEquals(Arrays.asList("5:e:50"), fx.target());

		DataCopyTaskUtil.disableJobSchedule(trigger);
		assertEquals("0", String.valueOf(TestHost.query("SELECT fstatus FROM t_sch_job WHERE fid = ?", jobId).get(0).get("fstatus")).trim());
	}
}
