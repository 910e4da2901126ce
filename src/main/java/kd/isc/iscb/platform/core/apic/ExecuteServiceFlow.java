/*
 * Script function executeServiceFlow runs a released service flow from a script and returns its
 * output. The first argument is a service flow resource function that supplies the released id.
 * The second carries the inputs in one of several shapes, which getParams turns into a positional
 * array. The third decides whether a process instance is wanted. Both running the flow and
 * extracting the output are handed to ServiceFlowApiDispatcher.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.ServiceFlowApiDispatcher;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.res.ServiceFlowResource;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ExecuteServiceFlow implements NativeFunction {
    @Override
    public String name() {
        return "executeServiceFlow";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
		// Exactly three arguments are required; two or four are rejected just like null.
		if (args == null || args.length != 3) {
            throw new IscBizException("executeServiceFlow函数需提供3个参数：引用的服务流程别名、参数、是否需要流程实例。");
        }

		// The first argument must be a service flow resource function, or the cast throws.
		ServiceFlowResource.ServiceFlowResourceFunction sf = (ServiceFlowResource.ServiceFlowResourceFunction) args[0];
		boolean hasProcInst = D.x(args[2]);
		long releasedId = sf.getReleasedId();
		Object[] params = getParams(releasedId, args);
        // The dispatcher flag is the negation of hasProcInst, so passing true as the third
        // argument sends false.
        Pair<Long, Object[]> pair = ServiceFlowApiDispatcher.executeServiceFlow(releasedId, Arrays.asList(params), !hasProcInst);
		return ServiceFlowApiDispatcher.getOutput(releasedId, pair);
    }

	@SuppressWarnings("unchecked")
	private Object[] getParams(long releasedId, Object[] args) {
		if (args[1] == null) {
			return new Object[0];
		}
		if (args[1] instanceof Object[]) {
			return (Object[]) args[1];
		}
		
		if (args[1] instanceof List) {
			return ((List<?>) args[1]).toArray();
		}
		
		// A map is matched to the flow's declared input variables, so its own key order does not
		// matter.
		if (args[1] instanceof Map) {
			return castMap2Array(releasedId, (Map<String, Object>) args[1]);
		}

		return new Object[] { args[1] };
	}

	/**
	 * Builds the input array in the order of the flow's input variables. Example: variables a, b
	 * and map {b:2, a:1, c:3} give [1, 2]; the extra key c is ignored.
	 */
	private Object[] castMap2Array(long releasedId, Map<String, Object> params) {

		Flow flow = ServiceFlowParser.getFlow(releasedId);
		List<? extends Variable> variables = flow.getInputVariables();
		List<Object> inputs = new ArrayList<Object>(variables.size());
		for (Variable v : variables) {
			String name = v.getName();
			// Only an absent key fails; a key present with a null value passes null through.
			if (!params.containsKey(name)) {
				throw new IllegalArgumentException("服务流程“" + flow.getTitle() + "”输入变量[" + name + "]未填写。");
			}
			inputs.add(params.get(name));
		}

		return inputs.toArray();
	}
}
