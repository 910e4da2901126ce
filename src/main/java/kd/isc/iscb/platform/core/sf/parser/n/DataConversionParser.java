/*
 * Builds the runtime step for a data conversion node, which copies data from one flow variable to
 * another through an integration schema. It requires the schema, source variable and target
 * variable, checks that both variables exist and that their array shapes fit, then passes
 * everything to DataConversionApplication.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.dc.DataCopySchemaResource;
import kd.isc.iscb.platform.core.sf.runtime.n.DataConversionApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class DataConversionParser implements NodeParser, Const {
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String dataCopyName = D.s(item.get("data_copy"));
		String srcVarName = D.s(item.get("src_var"));
		String tarVarName = D.s(item.get("tar_var"));
		String title = D.s(item.get("title"));
		// Only null is rejected here; empty text passes on to the variable and resource lookups.
		if (dataCopyName == null) {
			throw new KDBizException("节点 (" + title + ") , 集成方案为必填项.");
		}
		if (srcVarName == null) {
			throw new KDBizException("节点 (" + title + ") , 来源数据（变量）为必填项.");
		}
		if (tarVarName == null) {
			throw new KDBizException("节点 (" + title + ") , 目标数据（变量）为必填项.");
		}
		// Must run before getVariableIsArray, which dereferences the variable builder without a
		// null check.
		this.checkVariables(node, srcVarName, tarVarName, title);
		boolean srcVariableIsArray = this.getVariableIsArray(node, srcVarName);
		boolean tarVariableIsArray = this.getVariableIsArray(node, tarVarName);
		// Example: an array source into a scalar target is rejected, while a scalar source into an
		// array target is allowed.
		if (srcVariableIsArray && !tarVariableIsArray) {
			throw new KDBizException("节点 (" + title + ") ,来源变量(" + srcVarName + ")是数组，目标变量 (" + tarVarName + ") 不是数组");
		}
		DynamicObject schema = this.getDataCopyById(node, dataCopyName, title);
		// The target's array flag is passed on, so the application knows whether to fill a
		// collection.
		Application app = new DataConversionApplication(schema, srcVarName, tarVarName, title, tarVariableIsArray);
		node.biz(app);
	}

	private boolean getVariableIsArray(NodeBuilder node, String name) {
		VariableBuilder variableInfo = node.getVariable(name);
		return variableInfo.isArray();
	}

	private void checkVariables(NodeBuilder node, String srcVarName, String tarVarName, String title) {
		VariableBuilder srcVariable = node.getVariable(srcVarName);
		VariableBuilder tarVariable = node.getVariable(tarVarName);
		if (srcVariable == null) {
			throw new KDBizException("节点 (" + title + ") ,来源数据变量(" + srcVarName + ")不存在：" + srcVariable);
		}
		if (tarVariable == null) {
			throw new KDBizException("节点 (" + title + ") ,来源数据变量(" + tarVarName + ")不存在：" + tarVariable);
		}
	}

	private DynamicObject getDataCopyById(NodeBuilder node, String dataCopyName, String title) {
		Resource resource = ServiceFlowParser.getResource(node.getFlowBuilder(), dataCopyName, title);
		// Assert.isTrue throws with this message when the named resource is not an integration
		// schema.
		Assert.isTrue(resource instanceof DataCopySchemaResource,
				"节点 (" + title + ") ,的资源（" + dataCopyName + ")类型不是集成方案!");
		return resource.getDynamicObject();
	}
}
