/*
 * Implements a flow node that does nothing at compile time; when invoked, it cancels the running
 * process through CheckCancelSignalOnReady with a message naming this node's title.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import kd.isc.iscb.platform.core.sf.runtime.CheckCancelSignalOnReady;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

/** The "terminate" end node: ends the whole process as Terminated. */
public class EndTerminationApplication implements Application {

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		CheckCancelSignalOnReady.cancel(e, "流程在节点[" + e.getDefine().getTitle() + "]终止结束");
	}
}
