/*
 * Runs one step of a service-flow process instance as a job. run opens a data-source connection
 * pool and loads the persisted FlowRuntime, then tries to mark the instance running. If that
 * works, it executes the subclass's doJob inside a trace scope with a license flag and
 * cancel-signal registration, then saves state. Any failure is saved together with the runtime and
 * counted, except UneatableException, which is rethrown. The instance id, state, light flag and
 * mutex round-trip through getParam and the map constructor, so the same job can be resubmitted
 * later, as happens when the running state cannot be set.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.except.UneatableException;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.trace.TraceTask;

public abstract class AbstractProcessJob implements Job {

    protected AbstractProcessJob(long procInstId, String title, ProcessState state, boolean isLight, long jobMutex) {
        this.procInstId = procInstId;
        this.title = title;
        this.state = state;
        this.isLight = isLight;
        this.jobMutex = jobMutex;
    }

    /**
     * Rebuilds a job from the map written by getParam using the keys id, state, light and
     * job_mutex; state must name a ProcessState constant or valueOf throws.
     */
    @SuppressWarnings("unchecked")
    protected AbstractProcessJob(String title, Map<String, Object> params) {
        this.title = title;
        this.procInstId = D.l(params.get("id"));
        this.state = ProcessState.valueOf(D.s(params.get("state")));
        this.isLight = D.x(params.get("light"));
        this.jobMutex = D.l(params.get("job_mutex"));
    }

    @Override
    public final boolean isLightTask() {
        return isLight;
    }

    @Override
    public final long getOwnerId() {
        return procInstId;
    }

    @Override
    public String getParam() {
        // Subclasses add their own entries through getParamMap; the four base keys are put
        // afterwards, so they overwrite any subclass entry of the same name.
        Map<String, Object> params = getParamMap();
        params.put("id", procInstId);
        params.put("state", state);
        params.put("light", isLight);
        params.put("job_mutex", jobMutex);
        return Json.toString(params, true);
    }

    @Override
    public long getMutex() {
        return jobMutex;
    }

    /**
     * Subclasses override this to add their own parameters to the serialized job; the default
     * starts empty.
     */
    protected Map<String, Object> getParamMap() {
        return new HashMap<>(8);
    }

    protected abstract TraceType getTraceType();

    protected abstract void doJob(FlowRuntime runtime);

    private long procInstId;
    private String title;
    private ProcessState state;
    private boolean isLight;
    private long jobMutex;

    public final long getProcInstId() {
        return procInstId;
    }

    public final ProcessState getState() {
        return state;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final void run() {
        // The pool is created before the flow runs and disposed in finally, so it is released on
        // success, on error and when handleError rethrows.
        DataSourceResource.createConnectionPool();
        try {
            runServiceFlow();
        } catch (Throwable e) {
            handleError(e);
        } finally {
            DataSourceResource.disposeConnectionPool();
            handleOmittedErrorLogs();
        }
    }

    private void handleOmittedErrorLogs() {
        FlowRuntime runtime = this.runtime;
        // runtime is still null when loadRuntime failed or was never reached, and then there is
        // nothing to count.
        if (runtime == null) {
            return;
        }
        // Example: if the runtime has 120 log entries and the flow attribute log_record_count is
        // 100, omitted is 20 and one info log records that 20 entries were dropped; zero or less
        // writes nothing.
        int omitted = ProcessRuntime.getCurrentLogTotalCount(runtime) - D.i(runtime.getFlow().getAttribute("log_record_count"));
        if (omitted > 0) {
            ProcessRuntime.saveInfoLog(procInstId, "由于日志最大数量限制，有" + omitted + "条日志被丢弃。");
        }
    }

    private void handleError(Throwable e) throws UneatableException {
        // State and error are saved before the rethrow, so even an UneatableException is
        // persisted; only other throwables increase the failed-flow counter.
        ProcessRuntime.saveState(procInstId, runtime, e);
        if (e instanceof UneatableException) throw (UneatableException) e;
        IscRuntimeInfo.get().incServiceFlowFailedCount();
    }

    /**
     * Excluded from Java serialization; set by runServiceFlow and read afterwards by handleError
     * and handleOmittedErrorLogs.
     */
    private transient FlowRuntime runtime;

    private void runServiceFlow() {
        runtime = ProcessRuntime.loadRuntime(procInstId);
        // A closed or terminated instance is left untouched: no state is saved and nothing is
        // resubmitted.
        if (runtime.isClosed() || runtime.isTerminated()) return;
        if (ProcessRuntime.setRunning(procInstId, this.state)) {
            runtime.setLoggerLevel(ServiceFlowParser.getLogLevel(runtime.getFlow()));
            ScheduleManager.submit(new ProcessProgress(runtime), 13);

            // 权益控制
            long flowId = ServiceFlowParser.getServiceFlowId(runtime.getFlow());
            // The license flag is pushed per service flow id and popped in finally, so the stack
            // stays balanced even when the job throws.
            ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", flowId));
            try {
                executeServiceFlowJob(runtime);
            } finally {
                ConnectionManager.popResLicense();
            }
            // Reached only when the job returns normally; on an exception, handleError in run
            // saves the state with the error instead.
            ProcessRuntime.saveState(procInstId, runtime);
        } else {
            // 未能置为运行状态，3分钟后重试
            JobEngine.submit(this, new Timestamp(System.currentTimeMillis() + 3 *60* 1000));
        }
    }

    private void executeServiceFlowJob(final FlowRuntime runtime) {
        DynamicObject proc = ProcessRuntime.getProcessObj(runtime);
        TraceStack.run(getTraceType(), proc, new TraceTask() {
            @Override
            public void run() {
                ServiceFlowEngine.checkDisableTrace(runtime);
                // Registers the runtime id with SignalManager while doJob runs, and unregisters it
                // in finally whatever the outcome.
                SignalManager.registerTask(runtime.getId());
                try {
                    doJob(runtime);
                } catch (TaskCancelException e) {
                    // The runtime is terminated before the cancel is rethrown, so the state saved
                    // by handleError shows it as terminated.
                    runtime.terminate();
                    throw e;
                } finally {
                    SignalManager.unregisterTask(runtime.getId());
                }
            }
        });
    }
}
