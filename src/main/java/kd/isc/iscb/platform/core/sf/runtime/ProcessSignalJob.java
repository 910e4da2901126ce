/*
 * A process job that resumes one waiting execution: it injects params into executionId and signals
 * it only when the injection reports success. Both fields round-trip through getParamMap and the
 * restore constructor.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.UneatableException;
import kd.isc.iscb.util.flow.core.FlowRuntime;

public final class ProcessSignalJob extends AbstractProcessJob {
	public static final JobFactory FACTORY = new ProcessSignalJobFactory();

	private Object params;
	private String executionId;

	public ProcessSignalJob(long procInstId, String title, String executionId, Object params, long jobMutex) {
		super(procInstId, title, ProcessState.Waiting, false, jobMutex);
		this.executionId = executionId;
		this.params = params;
	}

	/**
	 * Restore path used by ProcessSignalJobFactory; reads the keys getParamMap writes.
	 */
	ProcessSignalJob(String title, Map<String, Object> param) {
		super(title, param);
		this.params = param.get("params");
		this.executionId = D.s(param.get("executionId"));
	}

	// 编码作业
	@Override
	protected final Map<String, Object> getParamMap() {
		Map<String, Object> map = super.getParamMap();
		map.put("params", params);
		map.put("executionId", executionId);
		return map;
	}

	@Override
	protected void doJob(FlowRuntime runtime) {
		if (dataInjected(runtime)) {
			runtime.signal(executionId);
		}
	}

	/**
	 * Any failure from prepare is rethrown as UneatableException, so no signal is sent.
	 */
	private boolean dataInjected(FlowRuntime runtime) {
		try {
			return runtime.prepare(executionId, params);
		} catch (Throwable e) {
			throw new UneatableException(e);
		}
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
