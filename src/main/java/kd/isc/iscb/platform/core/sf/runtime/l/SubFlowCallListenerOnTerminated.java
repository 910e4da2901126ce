/*
 * When the parent process is terminated, terminates the subflow instance whose id is held in the
 * execution's subProcInstId property. It first logs a control entry on that subflow naming the
 * parent's number and passes a time 5000 ms ahead.
 */
package kd.isc.iscb.platform.core.sf.runtime.l;

import java.sql.Timestamp;

import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class SubFlowCallListenerOnTerminated implements Listener {
	@Override
	public void execute(Execution e) {
		long subProcInstId = D.l(e.getProperty("subProcInstId"));
		ProcessRuntime.saveControlLog(subProcInstId, "由于编码是[" + ProcessRuntime.getNumber(e.getRuntime()) + "]父流程实例撤销，撤销子流程");
		ServiceFlowEngine.terminate(subProcInstId, new Timestamp(System.currentTimeMillis() + 5000));
	}
}
