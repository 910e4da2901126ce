/*
 * Message consumer that rebuilds a job from a message map (id, type, title, param) through the
 * factory for its type, runs it and records failure in JobState. The run is wrapped, from outside
 * in, by a trace, a progress registration and a SignalManager registration.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.util.ThreadLocals;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

public class JobRunner implements MessageConsumer {
	private static final String ID = "id";
	private static final String TYPE = "type";
	private static final String TITLE = "title";
	private static final String PARAM = "param";

	@Override
	public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
		Map<String, Object> args = (Map<String, Object>) body;
		long id = D.l(args.get(ID));
		try {
			//1. 恢复相应的 Job 信息
			Job job = restoreJob(args);
			//2. 直接运行相应的 job
			doJob(id, job);
		} catch (Throwable e) {
			handleError(id, e);
		} finally {
			// The message is acknowledged even when the job fails, so failures are not
			// redelivered; they are recorded by handleError.
			acker.ack(messageId);
			ThreadLocals.release();
		}
	}

	static void handleError(long id, Throwable e) {
		try {
			JobState.setFailed(id, e);
		} catch (Throwable e1) {
			// If the failed state cannot be saved, both the job error and the state error are
			// logged.
			logger.warn("isc_job_runner_failed, id=" + id, e);
			logger.warn("isc_job_state_failed, id=" + id, e1);
		}
	}

	static void doJob(final long id, final Job job) {
		// The job runs only if setRunning returns true.
		if (JobState.setRunning(id)) {
			TraceStack.traceJob(id, job.getTitle(), new TraceTask() {
				@Override
				public void run() {
					innerExecute(id, job);
				}
			});
		}
	}

	private static void innerExecute(long id, Job job) {
		JobProgress.regRunning(id, job);
		try {
			Job.Returns returns = run(job, String.valueOf(id));
			returns.postHandle(id, job);
		} finally {
			JobProgress.unregRunning(id);
		}
	}

	private static Job.Returns run(Job job, String jobId) {
		// Registered under the decimal job id, the same key that cancel signals.
		SignalManager.registerTask(jobId);
		try {
			return job.runX();
		} finally {
			SignalManager.unregisterTask(jobId);
		}
	}

	static void cancel(long jobId) {
		SignalManager.sendCancelSignal(String.valueOf(jobId));
	}

	private Job restoreJob(Map<String, Object> args) {
		String type = (String) args.get(TYPE);
		JobFactory factory = JobEngine.getFactory(type);

		String param = (String) args.get(PARAM);
		String title = (String) args.get(TITLE);

		return factory.restore(title, param);
	}

	private static Log logger = LogFactory.getLog(JobRunner.class);
}
