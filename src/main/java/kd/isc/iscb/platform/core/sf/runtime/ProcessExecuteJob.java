/*
 * Persistable job that resumes a service-flow process instance by calling resume on its loaded
 * runtime, recorded under the EXE_SFP trace type. It is built either from explicit instance id,
 * state, light flag and mutex, or from the parameter map its factory restores.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.flow.core.FlowRuntime;

public final class ProcessExecuteJob extends AbstractProcessJob {
    public static final JobFactory FACTORY = new ProcessExecuteJobFactory();

    public ProcessExecuteJob(long procInstId, String title, ProcessState state, boolean isLight, long jobMutex) {
        super(procInstId, title, state, isLight, jobMutex);
    }

    ProcessExecuteJob(String title, Map<String, Object> param) {
        super(title, param);
    }

    @Override
    protected void doJob(FlowRuntime runtime) {
        runtime.resume();
    }

    @Override
    protected TraceType getTraceType() {
        return TraceType.EXE_SFP;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }
}
