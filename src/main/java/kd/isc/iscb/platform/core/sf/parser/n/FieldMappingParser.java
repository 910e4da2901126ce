/*
 * Turns a field-mapping node definition into a runtime application. parse reads the source and
 * target variable names and the mapping rows, and has createSchema build an in-memory
 * isc_data_copy scheme from them. It then confirms both variables are visible to the node and
 * registers a FieldMappingApplication on the node, given the scheme, the names, the title, the
 * target variable's array flag and the safe-mode flag. createSchema requires each variable to be
 * declared on the flow with the integration-object category and a positive object id, and it
 * resolves each row's value conversion rule alias against the flow's resources.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.DataTypeCategory;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.FieldMappingApplication;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 字段映射
 */
public class FieldMappingParser implements NodeParser, Const {
	/**
	 * Used as the key in each incoming row map and as the field name on each scheme entry, so one
	 * constant serves both sides of the copy.
	 */
	private static final String FIELD_VALUE_CONVER_RULE = "value_conver_rule";
	/**
	 * Names both the item's list of mapping rows and the entry collection on the scheme object.
	 */
	private static final String MAPPING_ENTRIES = "mapping_entries";

	public void parse(NodeBuilder node, Map<String, Object> item) {
		Map<String, Object> src = (Map<String, Object>) item.get("source_schema");
		Map<String, Object> tar = (Map<String, Object>) item.get("target_schema");
		// Both schema maps are required, and a missing one stops parsing before any variable
		// lookup.
		if (src == null || tar == null) {
			throw new IscBizException("节点［"+node.getTitle()+"］源对象或目标对象变量为必填项。");
		}
		String srcName = D.s(src.get("var"));
		String tarName = D.s(tar.get("var"));
		String title = D.s(item.get("title"));
		List<Map<String, Object>> array = (List) item.get(MAPPING_ENTRIES);
		// The scheme is built first, so flow-level variable and category errors from createSchema
		// surface before the node-level check below.
		DynamicObject schema = createSchema(node, srcName, tarName, array);
		checkVariables(node, srcName, tarName, title);
		// Dereferencing getVariable(tarName) here relies on checkVariables having already thrown
		// if the target variable is missing.
		Application app = new FieldMappingApplication(schema, srcName, tarName, title
				, node.getVariable(tarName).isArray() , D.x(item.get("is_safe_mode"))
		);
		node.biz(app);
	}

	/**
	 * Returns quietly when both names resolve from the node. Otherwise it throws, naming the
	 * source variable when that one is missing and the target variable if not.
	 */
	private void checkVariables(NodeBuilder node, String srcVarName, String tarVarName, String title) {
		VariableBuilder srcVariable = node.getVariable(srcVarName);
		VariableBuilder tarVariable = node.getVariable(tarVarName);
		if (srcVariable != null && tarVariable != null) {
			return;
		}
		// 所以逻辑走到这里的时候, srcVariable或tarVariable一定是null值, 也就是源对象变量或者目标对象变量一定不存在, 且是先判断源对象在判断目标对象
		// 因此如下方提示错误的时候直接通过srcVariable是否为null来判断[源对象变量]是否有问题即可
		String variableName = srcVariable == null ? srcVarName : tarVarName;
		throw new KDBizException("节点 (" + title + ") ,来源数据变量(" + variableName + ")不存在");
	}

	/**
	 * Builds an isc_data_copy object describing the mapping but does not save it here. It copies
	 * one entry per row in array field by field, then adds the source and target schema ids, their
	 * group ids as data source and target, and fixed status, enable and ResumeOnError mode values.
	 * A null or empty array yields a scheme with no entries.
	 */
	private DynamicObject createSchema(NodeBuilder node, String srcName, String tarName,
	                                   List<Map<String, Object>> array) {
		FlowBuilder flow = node.getFlowBuilder();
		VariableBuilder srcVar = flow.getVariable(srcName);
		Assert.notNull(srcVar, "节点［" + node.getTitle() + "］源对象变量（" + srcName + "）不存在");

		VariableBuilder tarVar = flow.getVariable(tarName);
		Assert.notNull(tarVar, "节点［" + node.getTitle() + "］目标对象变量（" + tarName + "）不存在");

		Map<String, Object> srcVarDef = ServiceFlowParser.getDefine(srcVar);
		boolean srcVarIsMeta = DataTypeCategory.ISC_METADATA_SCHEMA.name().equals(srcVarDef.get("category"));
		Assert.isTrue(srcVarIsMeta, "节点［" + node.getTitle() + "］源对象变量（" + srcName + "）的类别不是集成对象！");
		long srcId = D.l(srcVarDef.get("type"));
		// Ids must be positive; the check treats zero or less as an integration object that was
		// never chosen in the flow properties.
		Assert.isTrue(srcId > 0L, "节点［" + node.getTitle() + "］源对象变量（" + srcName + "）在流程属性中的集成对象未指定！");

		Map<String, Object> tarVarDef = ServiceFlowParser.getDefine(tarVar);
		boolean tarVarIsMeta = DataTypeCategory.ISC_METADATA_SCHEMA.name().equals(tarVarDef.get("category"));
		Assert.isTrue(tarVarIsMeta, "节点［" + node.getTitle() + "］目标对象变量（" + tarName + "）的类别不是集成对象！");
		long tarId = D.l(tarVarDef.get("type"));
		Assert.isTrue(tarId > 0L, "节点［" + node.getTitle() + "］目标对象变量（" + tarName + "）在流程属性中的集成对象未指定！");

		// Both schemas are loaded only for their group_id, which is used below as the data source
		// and target ids.
		DynamicObject isc_metadata_schema = MetaDataSchema.get(srcId);
		DynamicObject tar_metadata_schema = MetaDataSchema.get(tarId);
		DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
		DynamicObjectCollection mappingEntries = dc.getDynamicObjectCollection(MAPPING_ENTRIES);
		if (!CollectionUtils.isEmpty(array)) {
			for (Map<String, Object> map : array) {
				DynamicObject entry = mappingEntries.addNew();
				entry.set("mapping_tar_column", map.get("mapping_tar_column"));
				entry.set("tar_desc", map.get("tar_desc"));
				entry.set("candidate_key", map.get("candidate_key"));
				entry.set("fixed_value", map.get("fixed_value"));
				entry.set("mapping_src_column", map.get("mapping_src_column"));
				entry.set("src_desc", map.get("src_desc"));
				entry.set("aggr_fn", map.get("aggr_fn"));
				String value_conver_rule = D.s(map.get(FIELD_VALUE_CONVER_RULE));
				// A blank alias leaves the row without a rule. A non-blank alias must resolve to a
				// flow resource whose entity type is isc_value_conver_rule, and that resource's
				// data object is stored on the entry.
				if (!StringUtil.isEmpty(value_conver_rule)) {
					Resource rule = ServiceFlowParser.getResource(node.getFlowBuilder(), value_conver_rule, node.getTitle());
					Assert.notNull(rule, "节点［" + node.getTitle() + "］的值转换规则（" + value_conver_rule + "）不存在");
					boolean equals = "isc_value_conver_rule".equals(rule.getCategory().getEntityType());
					Assert.isTrue(equals, "节点［" + node.getTitle() + "］的别名为（" + value_conver_rule + "）不是值转换规则类型！");
					entry.set(FIELD_VALUE_CONVER_RULE, rule.getDynamicObject());
				} else {
					entry.set(FIELD_VALUE_CONVER_RULE, null);
				}
			}
		}
		dc.set("source_schema_id", srcId);
		dc.set("target_schema_id", tarId);
		dc.set("data_source_id", isc_metadata_schema.getLong("group_id"));
		dc.set("data_target_id", tar_metadata_schema.getLong("group_id"));
		dc.set("status", "C");
		dc.set("enable", "1");
		dc.set("mode", "ResumeOnError");
		// The number is derived from the variable names; for example, source order and target bill
		// give field_mapping_order-bill_tmp_schema.
		dc.set("number", "field_mapping_" + srcName + "-" + tarName + "_tmp_schema");
		dc.set("name", "服务流程字段映射节点产生的临时方案");
		dc.set(MAPPING_ENTRIES, mappingEntries);
		return dc;
	}

}
