/*
 * Listener that checks for a pending cancel signal on non-compensation nodes and terminates the
 * execution before rethrowing the cancel; cancel stops a whole runtime after logging a control
 * message.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class CheckCancelSignalOnReady implements Listener {

    @Override
    public void execute(Execution e) {
        try {
            // Compensation nodes skip the cancel check.
            if (!((Node) e.getDefine()).isCompensation()) {
                SignalManager.checkCancelSignal();
            }
        } catch (TaskCancelException err) {
            e.terminate();
            throw err;
        }
    }

    /**
     * Writes the control log first, then terminates the runtime and marks it as cancelling.
     */
    public static void cancel(Execution e, String message) {
        FlowRuntime runtime = e.getRuntime();
        ProcessRuntime.saveControlLog(Long.parseLong(runtime.getId()), message);
        runtime.terminate();
        ProcessRuntime.setCancelling(runtime);
    }
}
