/*
 * Builds the runtime step for a data comparison node. It resolves the named schema, which must be
 * a DataCompResource. It then packs the schema's input parameters and the optional source-data and
 * state variables into one map for DataCompApplication. The parameter keys are public constants.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.DataCompResource;
import kd.isc.iscb.platform.core.sf.runtime.n.DataCompApplication;
import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompParser implements NodeParser, Const {

	/**
	 * Optional; when set it is stored as a setter paired with an is-array flag.
	 */
	public static final String SRC_DATA_VAR = "src_data_var";

	private static final String SCHEMA = "schema";

	private static final String INPUT = "input";

	/**
	 * Gives the parameter's name, which becomes the key in the input map in place of the entry's
	 * own key.
	 */
	public static final String PARAM_NAME = "param_name";

	/**
	 * Like ApiInvokerParser, a fixed literal takes precedence over the variable expression.
	 */
	public static final String PARAM_VAR_FIXED = "param_var_fixed";

	public static final String PARAM_VAR = "param_var";

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String title = node.getTitle();
		String alias = D.s(item.get(SCHEMA));
		this.checkSchema(title, alias);

		DynamicObject schema = this.getSchema(node, alias);
		Map<String, Object> map = this.getMap(node, item);
		Application app = new DataCompApplication(schema, map);
		node.biz(app);
	}

	private DynamicObject getSchema(NodeBuilder node, String alias) {
		FlowBuilder flowBuilder = node.getFlowBuilder();
		Resource resource = ServiceFlowParser.getResource(flowBuilder, alias, node.getTitle());
		if (!(resource instanceof DataCompResource)) {
			throw new IscBizException("节点［" + node.getTitle() + "］中对比方案资源类型不正确，应为对比方案。");
		}
		return resource.getDynamicObject();
	}

	private Map<String, Object> getMap(NodeBuilder node, Map<String, Object> item) {
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Object>> input = (Map<String, Map<String, Object>>) item.get(INPUT);
		// Holds at most three keys: input, and src_data_var and state_var when they are
		// configured.
		Map<String, Object> map = new HashMap<>(3);
		Map<String, Object> dcInput = this.getInputParam(node, input);
		map.put(INPUT, dcInput);
		this.setSrcVar(node, item, map);
		this.setStateVar(node, item, map);
		return map;
	}

	private void setStateVar(NodeBuilder node, Map<String, Object> item, Map<String, Object> map) {
		String state = D.s(item.get("state_var"));
		if (!StringUtil.isEmpty(state)) {
			map.put("state_var", ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), state));
		}
	}

	private void setSrcVar(NodeBuilder node, Map<String, Object> item, Map<String, Object> map) {
		String srcVar = D.s(item.get(SRC_DATA_VAR));
		if (!StringUtil.isEmpty(srcVar)) {
			map.put(SRC_DATA_VAR, this.getVariableSetterPair(node, srcVar));
		}
	}

	/**
	 * Unlike ApiInvokerParser, an entry with neither a fixed value nor a variable is an error
	 * rather than a null.
	 */
	private Map<String, Object> getInputParam(NodeBuilder node, Map<String, Map<String, Object>> input) {
		Map<String, Object> dcInput = new HashMap<>(input.size());
		for (Map.Entry<String, Map<String, Object>> entry : input.entrySet()) {
			String paramsName = D.s(entry.getValue().get(PARAM_NAME));
			String value = D.s(entry.getValue().get(PARAM_VAR_FIXED));
			String expr = D.s(entry.getValue().get(PARAM_VAR));
			if (!StringUtil.isEmpty(value)) {
				dcInput.put(paramsName, new ExprGetter(value, null));
			} else if (!StringUtil.isEmpty(expr)) {
				dcInput.put(paramsName, ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), expr));
			} else {
				throw new IscBizException("节点［" + node.getTitle() + "］中对比方案的输入参数固定值和变量至少配置一项。");
			}
		}
		return dcInput;
	}

	/**
	 * Returns the setter together with whether the target variable holds a collection, so the
	 * application knows to write one value or many.
	 */
	private Pair<ExprSetter, Boolean> getVariableSetterPair(NodeBuilder node, String var) {
		ExprSetter setter = null;
		Boolean isArray = Boolean.FALSE;
		// The only caller has already rejected empty text, so here var is never null.
		if (var != null) {
			String varName = this.getVarName(var);
			VariableBuilder builder = node.getVariable(varName);
			// Assert.notNull throws with this message when the flow has no such variable.
			Assert.notNull(builder, "节点[" + node.getTitle() + "]的流程变量" + varName + "不存在!");
			if ((builder.getDataType() instanceof CollectionDataType)) {
				isArray = Boolean.TRUE;
			}
			setter = ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), var);
		}
		return new Pair(setter, isArray);
	}

	private String getVarName(String varText) {
		// Example: "order.lines" gives "order"; index > 0 means text starting with a dot, or with
		// no dot, is used whole.
		int index = varText.indexOf('.');
		return index > 0 ? varText.substring(0, index) : varText;
	}

	private void checkSchema(String title, String alias) {
		if (StringUtil.isEmpty(alias)) {
			throw new KDBizException("数据治理节点[" + title + "]的对比方案为必填项。");
		}
	}

}
