/*
 * Builds a value-conversion node from its entry rows, each naming a source variable, a target
 * variable and a conversion-rule resource. For each row it checks that both root variables exist
 * on the node. It then resolves a getter for the source and a setter for the target, and resolves
 * the rule resource. The results are collected into one map per row, and the whole list goes to a
 * single ValueConversionApplication. Parsing stops with an exception on empty configuration, a
 * missing variable, an array source paired with a non-array target, or a resource that is not a
 * conversion rule.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.ValueConversionRuleResource;
import kd.isc.iscb.platform.core.sf.runtime.n.ValueConversionApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;

public class ValueConversionParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String title = node.getTitle();
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> entryentitys = (List<Map<String, Object>>) item.get("entryentity");
		// ObjectUtils.isEmpty covers both a null and an empty list, and the message shows that raw
		// value.
		if (ObjectUtils.isEmpty(entryentitys))
			throw new KDBizException("节点 (" + title + ") ,字段映射配置数据是：" + entryentitys);

		// Holds one map per row, in row order, keyed by src_var, tar_var and value_conver_rule.
		List<Map<String, Object>> paramsList = new ArrayList<Map<String, Object>>(entryentitys.size());
		for (Map<String, Object> m : entryentitys) {
			String srcVarName = D.s(m.get("src_var"));
			String tarVarName = D.s(m.get("tar_var"));
			checkVariables(node, srcVarName, tarVarName, title);
			String value_conver_rule = D.s(m.get("value_conver_rule"));
			Map<String, Object> paramMap = new HashMap<>(3);
			FlowBuilder flowBuilder = node.getFlowBuilder();

			// Each map stores a compiled getter, setter and resolved resource rather than names,
			// so nothing is looked up by name at run time.
			paramMap.put("src_var", ServiceFlowParser.parseExprGetter(flowBuilder, srcVarName));
			paramMap.put("tar_var", ServiceFlowParser.parseExprSetter(flowBuilder, tarVarName));
			paramMap.put("value_conver_rule", getResource(flowBuilder, value_conver_rule, title));

			paramsList.add(paramMap);
		}
		ValueConversionApplication app = new ValueConversionApplication(paramsList);
		node.biz(app);
	}

	// 校验变量
	private void checkVariables(NodeBuilder node, String srcVarName, String tarVarName, Object title) {
		String src_var = getVarName(srcVarName);
		String tar_var = getVarName(tarVarName);
		VariableBuilder srcvariable = node.getVariable(src_var);
		VariableBuilder tarvariable = node.getVariable(tar_var);
		if (srcvariable == null) {
			throw new KDBizException("节点 (" + title + ") ,来源数据变量(" + src_var + ")不存在：" + srcvariable);
		}
		if (tarvariable == null) {
			throw new KDBizException("节点 (" + title + ") ,目标值变量(" + tar_var + ")不存在：" + tarvariable);
		}
		if (srcvariable.isArray() && !tarvariable.isArray()) {
			throw new KDBizException(
					"节点 (" + title + ") ,来源变量(" + src_var + ")是数组，目标变量 (" + tar_var + ") 不是数组");
		}
	}

	/**
	 * Returns the text before the first dot, so "order.amount" gives "order". A name with no dot,
	 * or with a dot at index 0, is returned whole.
	 */
	private String getVarName(String varName) {
		int index = varName.indexOf('.');
		return index > 0 ? varName.substring(0, index) : varName;
	}

	private Resource getResource(FlowBuilder flowBuilder, String value_conver_rule, String title) {
		Resource resource = ServiceFlowParser.getResource(flowBuilder, value_conver_rule, title);
		// Also fails when the resource is null, because instanceof is false for null.
		Assert.isTrue(resource instanceof ValueConversionRuleResource, "节点 (" + title + "), 资源类型不是值转换规则");
		return resource;
	}
}
