/*
 * Turns a data-copy node item into a DataCopySchemaApplication attached to the node. parse
 * resolves the selected resource, checks that it is a DataCopySchemaResource, and builds optional
 * setters for the source and target flow variables. It then hands the application either a list of
 * filters or a map of named parameters, chosen by filter_type. Each value is wrapped as a fixed
 * ExprGetter or as an expression evaluated against the flow builder and the schema object.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.Assert;
import kd.bos.orm.util.CollectionUtils;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.dc.DataCopySchemaResource;
import kd.isc.iscb.platform.core.sf.runtime.n.DataCopySchemaApplication;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.misc.Pair;

public class DataCopySchemaParser implements NodeParser, Const {

	/**
	 * Set at the start of parse and read by the helpers only for error messages, so the helpers
	 * rely on parse having set it on this instance first.
	 */
	private String title = null;

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		FlowBuilder flowBuilder = node.getFlowBuilder();
		title = node.getTitle();
		Map<String, Object> dataCopy = (Map<String, Object>) item.get("data_copy");
		if (dataCopy == null) {
			throw new KDBizException("数据集成节点[" + title + "]的集成方案为必填项。");
		}

		String dataCopyVar = D.s(dataCopy.get("var"));
		Resource resource = ServiceFlowParser.getResource(flowBuilder, dataCopyVar, node.getTitle());

		Assert.isTrue(resource instanceof DataCopySchemaResource, "节点[" + title + "]的" + dataCopyVar + "资源类型不正确，应为集成方案!");
		DynamicObject schema = resource.getDynamicObject();

		// Both setters are resolved before the filter/parameter branch, so a missing flow variable
		// is reported before an empty filter or parameter list.
		Pair<ExprSetter, Boolean> srcSetter = getVariableSetter(node, D.s(item.get("src_var")));
		Pair<ExprSetter, Boolean> tarSetter = getVariableSetter(node, D.s(item.get("tar_var")));

		DataCopySchemaApplication app;
		// Any filter_type other than "filters", null included, falls through to the parameter map.
		if ("filters".equals(item.get("filter_type"))) {
			List<Map<String, Object>> filterList = getFilterList(item, flowBuilder, dataCopyVar, schema);
			app = new DataCopySchemaApplication(schema, filterList, srcSetter, tarSetter);
		} else {
			Map<String, Object> params = getParams(item, flowBuilder, dataCopyVar, schema);
			 app = new DataCopySchemaApplication(schema, params, srcSetter, tarSetter);
		}

		node.biz(app);
	}

	private List<Map<String, Object>> getFilterList(Map<String, Object> item, FlowBuilder builder, String var, DynamicObject schema) {
		List<Map<String, Object>> filterList = (List<Map<String, Object>>) item.get("filter_entries");
		if (CollectionUtils.isEmpty(filterList)) {
			throw new IllegalArgumentException("节点[" + title + "]的" + var + "过滤条件为空，不允许执行!");
		}

		List<Map<String, Object>> filters = new ArrayList<>(item.size());

		for (Map<String, Object> map : filterList) {
			// Each entry is copied, so filter_value can be replaced without altering the entry
			// held by the item.
			Map<String, Object> temp = new HashMap<>(map);
			// A fixed value wins; the filter_value_var expression is evaluated only when D.s
			// yields null for the fixed one.
			Object value = D.s(map.get("filter_value_fixed"));
			if(value != null){
				temp.put("filter_value",new ExprGetter(value,null));
			}else {
				String expr=D.s(map.get("filter_value_var"));
				temp.put("filter_value",ExprUtil.eval(expr, builder, schema));
			}
			filters.add(temp);
		}

		return filters;
	}

	private Map<String, Object> getParams(Map<String, Object> item, FlowBuilder builder, String dataCopyVar, DynamicObject schema) {
		List<Map<String, Object>> paramEntries = (List<Map<String, Object>>) item.get("params_entry");
		if (CollectionUtils.isEmpty(paramEntries)) {
			throw new IllegalArgumentException("节点[" + title + "]的" + dataCopyVar + "参数为空，不允许执行!");
		}
		// Keyed by params_name, so entries that share a name leave only the later value.
		Map<String,Object> map=new HashMap<>(paramEntries.size());
		for (Map<String,Object> m : paramEntries) {
			String paramsName=D.s(m.get("params_name"));
			Object value = D.s(m.get("params_var_fixed"));
			if(value == null){
				String expr=D.s(m.get("params_var"));
				map.put(paramsName,ExprUtil.eval(expr,builder,schema));
			}else {
				map.put(paramsName,new ExprGetter(value,null));
			}
		}
		return map;
	}

	/**
	 * With no variable text it returns a null setter and FALSE. Otherwise the named variable must
	 * exist on the node, and the flag is TRUE when its data type is a CollectionDataType.
	 */
	private Pair<ExprSetter, Boolean> getVariableSetter(NodeBuilder node, String varText) {
		ExprSetter setter = null;
		Boolean isArray = Boolean.FALSE;
		if (varText != null) {
			String var = getVarName(varText);
			VariableBuilder builder = node.getVariable(var);
			Assert.notNull(builder, "节点[" + title + "]的流程变量" + var + "不存在!");

			if (builder.getDataType() instanceof CollectionDataType) {
				isArray = Boolean.TRUE;
			}
			setter = ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), varText);
		}
		return new Pair<>(setter, isArray);
	}

	/**
	 * Keeps the text before the first dot, so "order.items" gives "order". A text with no dot, or
	 * one starting with a dot, is returned whole.
	 */
	private String getVarName(String varText) {
		int index = varText.indexOf('.');
		return index > 0 ? varText.substring(0, index) : varText;
	}
}
