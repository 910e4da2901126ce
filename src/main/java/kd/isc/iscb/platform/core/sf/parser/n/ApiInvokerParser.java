/*
 * Builds the runtime step for an API node. It reads the named function, resolves it to a flow
 * resource and checks that the resource's category matches the configured func_type. It then turns
 * each input into a value getter and each output into a variable setter. The results go into an
 * ApiFunctionApplication, which is attached to the node.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.api.ApiResourceType;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.ApiFunctionApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.StringUtil;

public class ApiInvokerParser implements NodeParser, Const {

	// 节点差异化属性
	private static final String FUNC = "func";
	/**
	 * Names the category the node expects, compared against the resolved resource's category.
	 */
	private static final String FUNC_TYPE = "func_type";
	private static final String INPUT = "input";
	private static final String OUTPUT = "output";
	/**
	 * In each input entry, a fixed literal takes precedence over var_value.
	 */
	private static final String FIXED_VALUE = "fixed_value";
	private static final String VAR_VALUE = "var_value";
	
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String title = node.getTitle();
		String func = D.s(item.get(FUNC));
		this.checkFunc(title, func);
		FlowBuilder flowBuilder = node.getFlowBuilder();
		Resource resource = ServiceFlowParser.getResource(flowBuilder, func, node.getTitle());

		String entityType = D.s(item.get(FUNC_TYPE));
		this.checkResourceType(title, resource, entityType);
		
		long id = resource.getId();
		// caller is passed through unchecked and may be null.
		String caller = D.s(item.get("caller"));
		Map<String, Object> input = this.getInputMap(node, item);
		Map<String, ExprSetter> output = this.getOutputMap(node, item);
		// The lookup uses the configured type, which checkResourceType has already confirmed
		// matches the resource.
		ApiResourceType apiResource = ApiResourceType.getApiResource(entityType);
		Application app = new ApiFunctionApplication(id, apiResource, input, output, caller);
		node.biz(app);
	}
	
	private void checkFunc(String title, String func) {
		if (StringUtil.isEmpty(func)) {
			throw new KDBizException("API节点[" + title + "]的API&函数为必填项。");
		}
	}
	
	private void checkResourceType(String title, Resource resource, String entityType) {
		// String.valueOf on the enum gives the constant name, such as "ISC_APIC_SCRIPT";
		// equalsIgnoreCase lets "isc_apic_script" match it.
		String resourceType = String.valueOf(resource.getCategory());
		if (!resourceType.equalsIgnoreCase(entityType)) {
			throw new IscBizException("API节点[" + title + "]资源类型不匹配，应为：" + resourceType + ",实际的资源类型为：" + entityType);
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getInputMap(NodeBuilder node, Map<String, Object> item) {
		// The input entry must be present, because its size is read straight away.
		Map<String, Object> input = (Map<String, Object>) item.get(INPUT);
		Map<String, Object> apiInput = new LinkedHashMap<>(input.size());
		for (Map.Entry<String, Object> entry : input.entrySet()) {
			@SuppressWarnings("unchecked")
			Map<String, String> values = (Map<String, String>) entry.getValue();
			String fixed = values.get(FIXED_VALUE);
			String var = values.get(VAR_VALUE);
			// Example: with fixed "10" and var "order.qty", the literal "10" is used and the
			// variable is ignored.
			if (!StringUtil.isEmpty(fixed)) {
				apiInput.put(entry.getKey(), new ExprGetter(fixed, null));
			} else if (!StringUtil.isEmpty(var)){
				apiInput.put(entry.getKey(), ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), var));
			} else {
				// An entry with neither value keeps its key with a null value, and LinkedHashMap
				// keeps the configured parameter order.
				apiInput.put(entry.getKey(), null);
			}
		}
		
		return apiInput;
	}

	private Map<String, ExprSetter> getOutputMap(NodeBuilder node, Map<String, Object> item) {
		@SuppressWarnings("unchecked")
		Map<String, Object> output = (Map<String, Object>) item.get(OUTPUT);
		Map<String, ExprSetter> apiOutput = new LinkedHashMap<>(output.size());
		for (Map.Entry<String, Object> entry : output.entrySet()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> values = (Map<String, Object>) entry.getValue();
			String var = D.s(values.get(VAR_VALUE));
			// Outputs with no variable stay in the map as null, so the API's declared output keys
			// are all kept.
			if (StringUtil.isEmpty(var)) {
				apiOutput.put(entry.getKey(), null);
			} else {
				apiOutput.put(entry.getKey(), ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), var));
			}
		}
		
		return apiOutput;
	}

}
