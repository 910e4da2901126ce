/*
 * On success, parses the runtime id as a long process instance id, marks the app started, saves
 * the instance as Running, then records the prior sync time.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class StateSyncOnSuccess implements Listener {
	@Override
	public void execute(Execution e) {
		FlowRuntime runtime = e.getRuntime();
		long procInstId = Long.parseLong(runtime.getId());
		ActivitySync.setAppStarted(e);
		ProcessRuntime.saveState(procInstId, runtime, ProcessState.Running);
		ActivitySync.setPriorSyncTime(runtime);
	}	
	
	@Override
	public String toString() {
		return "StateSyncOnSuccess";
	}
	
	
}
