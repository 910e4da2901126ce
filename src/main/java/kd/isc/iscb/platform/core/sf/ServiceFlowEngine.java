/*
 * Creates, starts, resumes, terminates, jumps and skips steps of service-flow process instances.
 * Most entry points load or create an instance record through ProcessRuntime. They then either
 * submit a ProcessExecuteJob or ProcessTerminateJob to JobEngine for later execution, or run the
 * FlowRuntime in the calling thread inside a TraceStack task. Synchronous runs persist their
 * outcome through ProcessRuntime.saveState, on success and on failure alike. The "NO_PROC_INST"
 * transient property marks in-memory runs that have no stored instance, and withoutProcInst reads
 * it back.
 */
package kd.isc.iscb.platform.core.sf;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.platform.core.sf.parser.n.MessageStarterParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessExecuteJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.platform.core.sf.runtime.ProcessTerminateJob;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Logger;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceManager;
import kd.isc.iscb.util.trace.TraceTask;

public class ServiceFlowEngine implements Const {

    /**
     * Delegates with empty data and properties maps.
     */
    public static long createAndStart(long flowId, Object[] inputs) {
        return createAndStart(flowId, inputs, Collections.<String, Object>emptyMap());
    }

    public static long createAndStart(long flowId, Object[] inputs, Map<String, Object> data) {
        return createAndStart(flowId, inputs, data, Collections.<String, Object>emptyMap());
    }

    /**
     * Creates the instance record and queues its first execution, then returns the new id at once,
     * before the flow has run. The job is light when the flow starts from a message or event
     * starter, and it carries the flow's mutex.
     */
    public static long createAndStart(long flowId, Object[] inputs, Map<String, Object> data, Map<String, Object> properties) {
        DynamicObject proc = ProcessRuntime.create(flowId, inputs, data, properties);
        String title = proc.getString("number");
        long procInstId = proc.getLong("id");
        Flow flow = ServiceFlowParser.getFlow(flowId);
        boolean isLight = isLight(flow);
        JobEngine.submit(new ProcessExecuteJob(procInstId, title, ProcessState.Created, isLight, ServiceFlowParser.getMutex(flow)));
        return procInstId;
    }

    /**
     * Works like createAndStart, but links the new instance to a parent instance and execution,
     * and gives it a fresh mutable properties map.
     */
    public static long createAndStartSubFlow(long flowId, Object[] inputs, long parent_proc_id, String parent_execution_id, String parent_execution_name) {
        DynamicObject proc = ProcessRuntime.create(flowId, inputs, Collections.<String, Object>emptyMap(), new HashMap<String, Object>(), parent_proc_id, parent_execution_id, parent_execution_name);
        String title = proc.getString("number");
        long procInstId = proc.getLong("id");
        Flow flow = ServiceFlowParser.getFlow(flowId);
        boolean isLight = isLight(flow);
        JobEngine.submit(new ProcessExecuteJob(procInstId, title, ProcessState.Created, isLight, ServiceFlowParser.getMutex(flow)));
        return procInstId;
    }

    /**
     * Runs the new instance in the calling thread instead of queuing a job. The instance is marked
     * running from Created before resume is called. The returned pair carries outputs only when
     * the run reached Complete.
     */
    public static Pair<Long, Object[]> createAndExecute(long flowId, Object[] inputs, Map<String, Object> data) {
        DynamicObject proc = ProcessRuntime.create(flowId, inputs, data);
        long procInstId = proc.getLong("id");
        final FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
        runtime.setLoggerLevel(Logger.Level.WARN);
        ProcessRuntime.setRunning(procInstId, ProcessState.Created);
        executeProcessWithTrace(runtime, proc, procInstId);
        return getResult(procInstId, runtime);
    }

    private static void executeProcessWithTrace(final FlowRuntime runtime, DynamicObject proc, final long procInstId) {
        TraceStack.run(TraceType.EXE_SFP, proc, new TraceTask() {
            @Override
            public void run() {
                // State is saved on both paths, with the error attached on failure, and the
                // throwable is rethrown so the caller still sees it.
                try {
                    checkDisableTrace(runtime);
                    runtime.resume();
                    ProcessRuntime.saveState(procInstId, runtime);
                } catch (Throwable e) {
                    ProcessRuntime.saveState(procInstId, runtime, e);
                    throw e;
                }
            }
        });
    }

    /**
     * Runs the flow purely in memory and returns its outputs. Flows with pause nodes are rejected
     * before the run. A run that still ends unclosed is rejected afterwards, because there is no
     * stored instance from which it could later be resumed.
     */
    public static Object[] executeWithoutProcInst(long flowId, Object[] inputs, Map<String, Object> data) {
        FlowRuntime runtime = ProcessRuntime.newInstance(flowId, inputs, data);
        if (runtime.getFlow().hasAsyncNodes()) {
            throw new IscBizException("流程中存在暂停环节，不能使用无流程实例模式执行。");
        }
        runtime.setLoggerLevel(Logger.Level.CONTROL);
        // The marker is what withoutProcInst reads.
        runtime.setTransientProperty("NO_PROC_INST", Boolean.TRUE);
        executeFlowWithTrace(flowId, runtime, inputs, data);
        if (runtime.isClosed()) {
            return runtime.getOutput().toArray();
        } else {
            throw new IscBizException("流程中存在暂停环节, 不能使用无流程实例模式执行.");
        }
    }

    private static void executeFlowWithTrace(long flowId, final FlowRuntime runtime, final Object[] inputs, final Map<String, Object> data) {
        TraceStack.run(TraceType.EXE_SFF, runtime.getFlow().getTitle(), flowId, new TraceTask() {
            @Override
            public void run() {
                checkDisableTrace(runtime);
                long flowId = ServiceFlowParser.getServiceFlowId(runtime.getFlow());
                // The license flag is pushed before resume and popped in finally, so the push and
                // pop stay paired even when resume throws.
                ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", flowId));
                try {
                    runtime.resume();
                } catch (Throwable e) {
                    // The runtime is terminated on failure. Only when terminating also fails is an
                    // instance record created, so that both errors become visible through its
                    // number.
                    terminateFlow(e);
                    throw e;
                } finally {
                    ConnectionManager.popResLicense();
                }
            }

            private void terminateFlow(Throwable e) {
                try {
                    runtime.terminate();
                } catch (Throwable e2) {
                    DynamicObject proc = saveProcInst(e, e2);
                    String err = "请检查编码为（" + proc.get("number") + "）的流程实例了解更多信息。\r\n"
                            + "该服务流程运行时发生异常，原因是：" + StringUtil.getCascadeMessage(e)
                            + "\r\n并且撤销时也发生了异常，原因是：" + StringUtil.getCascadeMessage(e2);
                    throw new IscBizException(err, e2);
                }
            }

            private DynamicObject saveProcInst(Throwable e, Throwable e2) {
                // The marker is cleared before a real record is created. The runtime's own id is
                // reused as the instance id, so the saved state and the record match.
                runtime.setTransientProperty("NO_PROC_INST", Boolean.FALSE);
                DynamicObject proc = ProcessRuntime.createProcById(flowId, inputs, data, Collections.<String, Object> emptyMap(), Long.parseLong(runtime.getId()));
                ProcessRuntime.saveState(proc.getLong("id"), runtime, e);
                // The second error is logged against the title of the last execution's definition.
                ProcessRuntime.saveErrorLog(proc.getLong("id"), e2, runtime.getLastExecution().getDefine().getTitle());
                return proc;
            }
        });
    }

    /**
     * Reads the marker set by executeWithoutProcInst and cleared by saveProcInst.
     */
    public static boolean withoutProcInst(FlowRuntime runtime) {
        return D.x(runtime.getTransientProperty("NO_PROC_INST"));
    }

    /**
     * Complete returns the outputs and Terminated throws. Any other state, such as a run paused in
     * Waiting, returns the id with null outputs, so callers must treat null as unfinished.
     */
    private static Pair<Long, Object[]> getResult(long procInstId, FlowRuntime runtime) {
        ProcessState state = ProcessRuntime.getState(runtime);
        if (state == ProcessState.Complete) {
            return new Pair<Long, Object[]>(procInstId, runtime.getOutput().toArray());
        } else if (state == ProcessState.Terminated) {
            throw new IscBizException("流程实例“" + runtime.getFlow().getTitle() + "（" + runtime.getId() + "）”被操作者撤销。");
        } else {
            return new Pair<Long, Object[]>(procInstId, null);
        }
    }

    /**
     * Reloads the instance and, inside a redo trace, queues it to run again. Returns false without
     * queuing when its state cannot be resumed.
     */
    public static boolean resume(long procInstId) {
        final DynamicObject obj = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst", "flow,number,state");
        return (Boolean) TraceStack.run(TraceType.REDO_SFP, obj, new TraceTask() {
            @Override
            public Object invoke() {
                return innerResume(obj);
            }
        });
    }

    private static boolean innerResume(DynamicObject obj) {
        String state = obj.getString("state");
        boolean started;
        // Only Failed, Created, Waiting and Ignored instances are requeued, and the "[R]" title
        // prefix marks a resumed run. The stored state is handed to the job unchanged, so
        // ProcessState.valueOf needs it to be a valid constant name.
        if (started = ProcessState.Failed.name().equals(state) || ProcessState.Created.name().equals(state) || ProcessState.Waiting.name().equals(state) || ProcessState.Ignored.name().equals(state)) {
            String title = "[R] " + obj.getString("number");
            long procInstId = obj.getLong("id");
            Flow flow = ServiceFlowParser.getFlow(obj.getLong("flow_id"));
            JobEngine.submit(new ProcessExecuteJob(procInstId, title, ProcessState.valueOf(state), isLight(flow), ServiceFlowParser.getMutex(flow)));
        }
        return started;
    }

    /**
     * Returns false for instances already Complete or Terminated, and true when a cancel signal, a
     * direct termination or a terminate job was issued.
     */
    public static boolean terminate(final long procInstId) {
        final DynamicObject obj = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst", "number,state");
        return (Boolean) TraceStack.run(TraceType.TM_SFP, obj, new TraceTask() {
            @Override
            public Object invoke() {
                return innerTerminate(procInstId, obj);
            }
        });
    }

    private static boolean innerTerminate(final long procInstId, final DynamicObject obj) {
        String state = obj.getString("state");
        boolean started;
        if (started = !(state.equals(ProcessState.Complete.name()) || state.equals(ProcessState.Terminated.name()))) {
            // A running instance already has an executing job, so it is stopped by a cancel signal
            // instead of a new job.
            if (state.equals(ProcessState.Running.name())) {
                SignalManager.sendCancelSignal(String.valueOf(procInstId));
            } else if (state.equals(ProcessState.Created.name())) {
                // A Created instance whose job has not started yet is removed from the queue and
                // saved as Terminated directly. If its job was already picked up, a terminate job
                // is queued instead.
                if (JobEngine.dropNoRunningJobByOwnerId(procInstId)) {
                    obj.set("state", ProcessState.Terminated.name());
                    SaveServiceHelper.save(new DynamicObject[] { obj });
                } else {
                    started = submitProcessTerminatedJob(procInstId, obj, state);
                }
            } else {
                started = submitProcessTerminatedJob(procInstId, obj, state);
            }
        }
        return started;
    }

    /**
     * Queues an "[A]"-titled terminate job carrying the current state, and always reports true.
     */
    private static boolean submitProcessTerminatedJob(long procInstId, DynamicObject obj, String state) {
        boolean started;
        String title = "[A] " + obj.getString("number");
        JobEngine.submit(new ProcessTerminateJob(procInstId, title, ProcessState.valueOf(state)));
        started = true;
        return started;
    }

    /**
     * Scheduled variant. The state is checked before the trace starts, and any unfinished state,
     * Running and Created included, simply gets a terminate job at scheduledTime with no signal or
     * queue drop.
     */
    public static boolean terminate(final long procInstId, final Timestamp scheduledTime) {
        final DynamicObject obj = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst", "number,state");
        String state = obj.getString("state");
        if (!state.equals(ProcessState.Complete.name()) && !state.equals(ProcessState.Terminated.name())) {
            return (Boolean) TraceStack.run(TraceType.TM_SFP, obj, new TraceTask() {
                @Override
                public Object invoke() {
                    String title = "[A] " + obj.getString("number");
                    ProcessTerminateJob job = new ProcessTerminateJob(procInstId, title, ProcessState.valueOf(state));
                    JobEngine.submit(job, scheduledTime);
                    return Boolean.TRUE;
                }
            });
        } else {
            return false;
        }
    }

    /**
     * Lets a flow's own setting switch tracing off for the run that follows.
     */
    public static void checkDisableTrace(FlowRuntime runtime) {
        if (ServiceFlowParser.isDisableTrace(runtime.getFlow())) {
            TraceManager.disableTrace();
        }
    }

    /**
     * The record is loaded only after innerJump has saved the runtime, so innerResume decides on
     * the state written after the jump.
     */
    public static boolean jump(long procInstId, final List<Map<String, List<String>>> jumpList) {
        FlowRuntime flowRuntime = ProcessRuntime.loadRuntime(procInstId);
        innerJump(jumpList, procInstId, flowRuntime);
        final DynamicObject obj = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst", "number,state,flow");
        return (Boolean) TraceStack.run(TraceType.JUMP_SFP, obj, new TraceTask() {
            @Override
            public Object invoke() {
                return innerResume(obj);
            }
        });
    }

    /**
     * Closed flows are rejected. Every entry of every map becomes one jumpTo call; for example,
     * the list [{"A": ["B","C"]}] yields jumpTo("A", "B", "C"). The runtime is saved once, after
     * all jumps.
     */
    private static void innerJump(final List<Map<String, List<String>>> jumpList, final long procInstId, final FlowRuntime flowRuntime) {
        if (flowRuntime.getState() == FlowRuntime.State.Closed) {
            throw new IscBizException("流程已关闭，禁止跳转！");
        }
        for (Map<String, List<String>> jumpItem : jumpList) {
            for (Map.Entry<String, List<String>> entry : jumpItem.entrySet()) {
                flowRuntime.getService().jumpTo(entry.getKey(), entry.getValue().toArray(new String[0]));
            }
        }
        ProcessRuntime.saveState(procInstId, flowRuntime);
    }

    /**
     * Completes the business part of each listed execution and flags it manual_complete. After a
     * single save, it requeues the instance exactly as resume does.
     */
    public static boolean ignore(long procInstId, List<String> ignoreList) {
        FlowRuntime flowRuntime = ProcessRuntime.loadRuntime(procInstId);
        for (String actId : ignoreList) {
            Execution execution = flowRuntime.getExecution(actId);
            execution.completeBiz();
            execution.setProperty("manual_complete", Boolean.TRUE);
        }
        ProcessRuntime.saveState(procInstId, flowRuntime);
        final DynamicObject obj = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst", "number,state,flow");
        return (Boolean) TraceStack.run(TraceType.IGN_SFP, obj, new TraceTask() {
            @Override
            public Object invoke() {
                return innerResume(obj);
            }
        });
    }

    public static boolean isLight(Execution e) {
        return isLight(e.getRuntime().getFlow());
    }

    /**
     * A flow is light only when its starter is a message or event starter. Any other starter,
     * including null, gives false.
     */
    public static boolean isLight(Flow flow) {
        FlowStarter starter = ServiceFlowParser.getStarter(flow);
        return starter instanceof MessageStarterParser.MessageStarter || starter instanceof EventStarterParser.EventStarter;
    }

}
