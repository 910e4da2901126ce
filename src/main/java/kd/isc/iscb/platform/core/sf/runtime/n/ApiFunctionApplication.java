/*
 * Flow node that calls an API resource by id. Each invocation first checks that the configured
 * input and output names still match the API's current ones. It then evaluates the input
 * expressions, invokes the API with the caller, and writes the result into flow variables through
 * the output setters.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.api.ApiResourceType;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class ApiFunctionApplication implements Application {
	private long id;
	private ApiResourceType apiResource;
	private Map<String, Object> input;
	private Map<String, ExprSetter> output;
	private String caller;

	public ApiFunctionApplication(long id, ApiResourceType apiResource, Map<String, Object> input, Map<String, ExprSetter> output, String caller) {
		this.id = id;
		this.apiResource = apiResource;
		this.input = input;
		this.output = output;
		this.caller = caller;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		// Both checks run on every call, so a changed API fails here before any input is evaluated
		// or the API is invoked.
		checkInput();
		checkOutput();
		Map<String, Object> data = getInputMap(e);
		Object result = apiResource.invoke(id, data, caller);
		setRuntimeVar(e, result);
	}
	
	private void checkInput() {
		Map<String, Object> inputNames = apiResource.getInputNames(id);
		// Sizes must match and every API name must appear among the configured names, which
		// together mean the two name sets are equal.
		if(inputNames.size() != this.input.size()) {
			throw new IscBizException("配置的输入参数与实际的输入参数不匹配，可能是由于引用的API做出了修改而没有重新配置流程导致。");
		}
		if(!isAllContains(inputNames,this.input)){
			throw new IscBizException("配置的输入参数与实际的输入参数不匹配，可能是由于引用的API做出了修改而没有重新配置流程导致。");
		}
	}
	
	
	private void checkOutput() {
		Map<String, Object> outputNames = apiResource.getOutputNames(id);
		if(outputNames.size() != this.output.size()) { 
			throw new IscBizException("配置的输出参数与实际的输出参数不匹配，可能是由于引用的API做出了修改而没有重新配置流程导致。");
		}
		if(!isAllContainsOut(outputNames,this.output)){
			throw new IscBizException("配置的输出参数与实际的输出参数不匹配，可能是由于引用的API做出了修改而没有重新配置流程导致。");
		}
	}

	@SuppressWarnings("unchecked")
	private void setRuntimeVar(Execution e, Object result) {
		// With exactly one output, the whole result goes to its setter; with none, nothing is
		// written.
		if(output.size() == 1) {
			ExprSetter s = output.values().toArray(new ExprSetter[0])[0];
			if (s != null) {
				s.set(e, result);
			}
		} else if(output.size() > 1) {
			// With two or more outputs, the result must be a Map read by output name; for example,
			// outputs a and b with result {a:1} set a to 1 and b to null.
			if(!(result instanceof Map)) { 
				throw new IscBizException("配置的输出参数多于1个，但是实际的输出结果是" + result);
			} 
			varValueSetter(e, (Map<String, Object>) result);
		}
	}
	
	private void varValueSetter(Execution e, Map<String, Object> result) {
		for (Map.Entry<String, ExprSetter> entry : output.entrySet()) {
			ExprSetter s = entry.getValue();
			if (s != null) {
				s.set(e, result.get(entry.getKey()));
			}
		}
	}

	private Map<String, Object> getInputMap(Execution e) {
		Map<String, Object> apiInput = new LinkedHashMap<String, Object>(input.size());
		for (Map.Entry<String, Object> entry : input.entrySet()) {
			apiInput.put(entry.getKey(), ExprUtil.evalAssignValue(e, entry.getValue()));
		}
		return apiInput;
	}
	
	/**
	 * Counts the configured keys found in the API map and compares that count with the API map's
	 * size; for example, API {x,y} and config {x,y} gives 2 == 2.
	 */
	private boolean isAllContains(Map<String,Object>map, Map<String,Object>maps) {
		int count = 0;
		for(Map.Entry<String,Object> entry : maps.entrySet()) {
			if(map.containsKey(entry.getKey())) {
				count++;
			}
		}
		return count == map.size();
	}
	
	private boolean isAllContainsOut(Map<String,Object>map, Map<String,ExprSetter>maps) {
		int count = 0;
		for(Map.Entry<String,ExprSetter> entry : maps.entrySet()) {
			if(map.containsKey(entry.getKey())) {
				count++;
			}
		}
		return count == map.size();
	}

}
