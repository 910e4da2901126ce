/*
 * Script function getWorkflowState: it takes a connection wrapper and one document id or a
 * collection of ids, and hands them to the connection's factory to fetch the workflow state of
 * each document.
 */
package kd.isc.iscb.platform.core.fn.wf;

import java.util.List;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.WorkflowInfo;
import kd.isc.iscb.util.script.core.NativeFunction;

public class GetWorkflowState implements NativeFunction {

	@Override
	public String name() {
		return "getWorkflowState";
	}

	@Override
	public List<WorkflowInfo> call(ScriptContext ctx, Object[] args) {
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		if (cn == null) {
			throw new RuntimeException("连接为空，请查看连接配置是否正常。");
		}
		// The second argument may be a single id or a collection; Util turns either form into a
		// list of strings.
		List<String> idList = Util.getIdList(args[1]);
		return cn.getFactory().getWorkflowState(cn, idList);
	}

}
