/*
 * Wraps a Job as a Task whose id joins the job id and the account id, and runs it under JobMutex.
 * The job runs through JobRunner only when the mutex is granted, and errors go to
 * JobRunner.handleError. The mutex is released afterwards.
 */
package kd.isc.iscb.platform.core.job;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.task.Task;

public abstract class AbstractJobProxy implements Task {

    private Job job;
    private String id;
    private long jobId; // 任务Id

    protected AbstractJobProxy(String account, long id, Job job) {
        this.job = job;
        this.jobId = id;
        this.id = taskId(id, account);
    }

    static String taskId(long jobId) {
        // Uses the account of the current request, so the id matches a proxy built for that
        // account; for example, job 42 under account A1 gives 42@A1.
        String accountId = RequestContext.get().getAccountId();
        return taskId(jobId, accountId);
    }

    private static String taskId(long jobId, String accountId) {
        return jobId + "@" + accountId;
    }

    Job getJob() {
        return this.job;
    }

    @Override
    public final String getId() {
        return this.id;
    }

    public final long getMutex() {
        return this.job.getMutex();
    }

    @Override
    public final void run() {
        // If the mutex is not granted, the job does not run and nothing is released.
        if (JobMutex.require(this)) {
            try {
                JobRunner.doJob(this.jobId, this.job);
            } catch (Throwable e) {
                // 这里不应该捕捉到错误
                JobRunner.handleError(this.jobId, e);
            } finally {
                JobMutex.release(this);
            }
        }
    }

    @Override
    public final boolean isJob() {
        return true;
    }

    @Override
    public final String toString() {
        return this.job.getTitle();
    }

}
