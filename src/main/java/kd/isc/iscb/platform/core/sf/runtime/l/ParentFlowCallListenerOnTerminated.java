/*
 * When a subflow instance is terminated, also terminates its parent, first writing a control log
 * on the parent that names the subflow's number.
 */
package kd.isc.iscb.platform.core.sf.runtime.l;

import java.sql.Timestamp;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class ParentFlowCallListenerOnTerminated implements Listener, Const {
	@Override
	public void execute(Execution e) {
		long parent_proc_id = D.l(e.getRuntime().getProperty("parent_proc_id"));
		if (parent_proc_id != 0) {
			ProcessRuntime.saveControlLog(parent_proc_id, "由于编码是["+ProcessRuntime.getNumber(e.getRuntime())+"]子流程实例撤销，撤销父流程");
			// The termination time passed is 5000 ms after now, and a zero parent id skips both
			// the log and the termination.
			ServiceFlowEngine.terminate(parent_proc_id, new Timestamp(System.currentTimeMillis() + 5000));
		}
	}

	@Override
	public String toString() {
		return ParentFlowCallListenerOnTerminated.class.getSimpleName();
	}

}
