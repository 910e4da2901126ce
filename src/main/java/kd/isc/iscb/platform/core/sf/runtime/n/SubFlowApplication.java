/*
 * Runs a sub-flow node. It checks the node's input and output mappings against the released
 * sub-flow's declared variables, then evaluates the inputs, saves the parent runtime state, and
 * creates and starts the sub-flow instance. The new instance id is recorded twice: in the activity
 * sync state and as the execution property "subProcInstId". The output map is only stored and
 * exposed through getOutput.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ActivitySync;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class SubFlowApplication implements Application, Const {
	/**
	 * Id of the released sub-flow definition. Every check, the input evaluation and the start call
	 * read the flow through this id.
	 */
	private long subFlowReleasedId;
	/**
	 * Keyed by the sub-flow's input variable names. Each value is turned into an argument by
	 * ExprUtil.evalAssignValue against the parent execution.
	 */
	private Map<String, Object> input;
	private Map<String, Object> output;

	public SubFlowApplication(long subFlowReleasedId, Map<String, Object> input, Map<String, Object> output) {
		this.subFlowReleasedId = subFlowReleasedId;
		this.input = input;
		this.output = output;
	}

	public Map<String, Object> getOutput() {
		return output;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		// Rejected when the runtime runs without a process instance, before any validation happens
		// or any state is saved.
		if (ServiceFlowEngine.withoutProcInst(e.getRuntime())) {
			throw new IscBizException("当前服务流程是以无实例模式执行的，不能使用子流程。");
		}

		// Both checks run before anything is saved or started, so a mapping error throws without
		// creating a sub-flow instance.
		checkInputsIsValid(e, this.subFlowReleasedId);
		checkOutputsIsValid(e, this.subFlowReleasedId);
		Object[] inputs = getInputs(e, this.input, this.subFlowReleasedId);
		long procInstId = D.l(e.getRuntime().getId());
		// The parent state is saved first, so it is already stored by the time the sub-flow
		// instance is created.
		ProcessRuntime.saveState(D.l(e.getRuntime().getId()), e.getRuntime());
		// The parent instance id, this execution's id and the node title are handed to the engine
		// along with the inputs. This ties the new instance to this node.
		long subProcInstId = ServiceFlowEngine.createAndStartSubFlow(this.subFlowReleasedId, inputs, procInstId,
				e.getId(), e.getDefine().getTitle());
		ActivitySync.setState(e, "subProcInstId", D.s(subProcInstId));
		e.setProperty("subProcInstId", subProcInstId);
	}

	/**
	 * Requires the mapping to name exactly the sub-flow's declared outputs: the counts must be
	 * equal and every declared name must be present. Example: declared {a, b} with mapping {a, c}
	 * passes the count check but throws on b, while mapping {a, b, c} fails on count.
	 */
	private void checkOutputsIsValid(Execution e, long flowId) {
		Flow flow = ServiceFlowParser.getFlow(flowId);
		List<? extends Variable> vars = flow.getOutputVariables();
		if (vars.size() != this.output.size()) {
			throw new IscBizException(
					"子流程[" + e.getDefine().getTitle() + "]输出的实际变量与实际配置的变量不一致，子流程的输出变量长度为："
							+ this.output.size() + ",实际的输出变量长度为：" + vars.size());
		}

		for (Variable var : vars)
			if (!this.output.containsKey(var.getName()))
				throw new IscBizException("输出变量不包含别名为[" + var.getName() + "]的变量");
	}

	/**
	 * Applies the same rule as the output check to the input mapping and the sub-flow's declared
	 * inputs.
	 */
	private void checkInputsIsValid(Execution e, long flowId) {
		Flow flow = ServiceFlowParser.getFlow(flowId);
		List<? extends Variable> vars = flow.getInputVariables();
		if (vars.size() != this.input.size()) {
			throw new IscBizException(
					"子流程[" + e.getDefine().getTitle() + "]输入的实际变量与实际配置的变量不一致，子流程的输入变量长度为："
							+ this.input.size() + ",实际的输入变量长度为：" + vars.size());
		}

		for (Variable var : vars)
			if (!this.input.containsKey(var.getName()))
				throw new IscBizException("输入变量不包含别名为[" + var.getName() + "]的变量");
	}

	/**
	 * Builds the argument array in the order of the sub-flow's declared input variables, not the
	 * map's order. Position i therefore holds the value for the i-th declared input. Example:
	 * declared [x, y] gives [eval(input[x]), eval(input[y])].
	 */
	private Object[] getInputs(Execution e, Map<String, Object> data, long flowId) {
		Flow flow = ServiceFlowParser.getFlow(flowId);
		List<? extends Variable> vars = flow.getInputVariables();
		List<Object> inputs = new ArrayList<Object>(vars.size());
		for (Variable var : vars) {
			inputs.add(ExprUtil.evalAssignValue(e, data.get(var.getName())));
		}

		return inputs.toArray();
	}
}
