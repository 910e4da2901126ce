/*
 * Script system variable $process: evaluating it takes #RUNTIME from the script context and
 * returns the process record attached to that FlowRuntime, or throws IscBizException when #RUNTIME
 * is missing or of another type.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import javax.script.ScriptContext;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.SysVariable;

public class ServiceFlowProcess implements SysVariable {
	public static final String NAME = "$process";
	public static final SysVariable SERVICE_FLOW_PROCESS = new ServiceFlowProcess();

	/**
	 * One shared instance, SERVICE_FLOW_PROCESS.
	 */
	private ServiceFlowProcess() {
	}

	@Override
	public String toString() {
		return NAME;
	}

	@Override
	public String name() {
		return NAME;
	}

	@Override
	public Object eval(ScriptContext ctx) {
		Object value = Util.get(ctx, "#RUNTIME");
		if (value instanceof FlowRuntime) {
			// Requires a runtime obtained through ProcessRuntime.loadRuntime.
			return ProcessRuntime.getProcessObj((FlowRuntime) value);
		}
		if (value == null) {
			throw new IscBizException("当前环境没有服务流程实例变量（#RUNTIME）。");
		} else {
			throw new IscBizException(
					"当前环境的系统变量（#RUNTIME）返回的对象类型是（" + value.getClass().getName() + "）。");
		}
	}

}
