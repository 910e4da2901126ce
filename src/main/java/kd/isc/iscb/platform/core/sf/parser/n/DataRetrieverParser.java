/*
 * Turns a data-retrieval node's settings map into a DataRetrieverApplication attached to the node.
 * parse first rejects the node when its integration object or assignment variable is missing, when
 * the referenced resource is not a MetaSchemaResource or has no object, or when that object's id
 * differs from the id saved on the node. It then rewrites each filter and parameter entry through
 * initValue, so the lists handed to the application hold expression getters. Finally it passes
 * along whether the assignment variable is an array and whether the result should be a map.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.MetaSchemaResource;
import kd.isc.iscb.platform.core.sf.runtime.n.DataRetrieverApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;

public class DataRetrieverParser implements NodeParser, Const {

	private static final String ASSIGNMENT_VAR = "assignment_var";
	private static final String RETRIEVER_ENTRIES = "retriever_entries";
	private static final String FILTER_ENTRIES = "filter_entries";
	private static final String SORT_ENTRIES = "sort_entries";
	private static final String PARAM_ENTRIES = "param_entries";

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		FlowBuilder flowBuilder = node.getFlowBuilder();
		String title = D.s(item.get("title"));
		// Both required settings are checked before any cast, so a missing value raises a business
		// error naming the node rather than a null pointer.
		if (item.get("data_schema") == null) {
			throw new KDBizException("数据获取节点［" + title + "］的集成对象为必填项。");
		}
		if (item.get(ASSIGNMENT_VAR) == null) {
			throw new KDBizException("数据获取节点［" + title + "］的赋值变量为必填项。");
		}
		Map<String, Object> dataSchema = (Map<String, Object>) item.get("data_schema");
		Resource dataSchemaRes = ServiceFlowParser.getResource(flowBuilder, D.s(dataSchema.get("var")), node.getTitle());
		if (!(dataSchemaRes instanceof MetaSchemaResource)) {
			throw new KDBizException("节点［" + title + "］资源类别不正确，应为集成对象!");
		}

		DynamicObject metaSchema = dataSchemaRes.getDynamicObject();
		if (metaSchema == null) {
			throw new KDBizException("节点［" + title + "］集成对象不存在!");
		}

		// The id of the resource the flow currently declares under the node's variable is compared
		// with the id stored on the node; for example, resource 101 against node value 100 fails,
		// and both names and ids appear in the message.
		long resMetaId = D.l(metaSchema.get("id"));
		long nodeMetaId = D.l(dataSchema.get("id"));
		if (resMetaId != nodeMetaId) {
			throw new IllegalArgumentException("请检查［" + title + "］节点的设置，是否流程属性更改了资源但此节点未相应调整。"
					+ "节点当前引用的资源是[" + dataSchema.get("name") + "（" + dataSchema.get("id") + "）]，"
					+ "而流程引入的资源是[" + metaSchema.get("name") + "（" + metaSchema.get("id") + "）]");
		}

		Map<String, Object> assignment = (Map<String, Object>) item.get(ASSIGNMENT_VAR);
		VariableBuilder assignmentVar = node.getVariable(D.s(assignment.get("var")));
		if(assignmentVar == null) {
			throw new KDBizException("节点［" + title + "］赋值变量不能为空!");
		}

		List<Map<String, Object>> filterList = (List<Map<String, Object>>) item.get(FILTER_ENTRIES);
		// Filter and parameter lists are optional: a null or empty list skips the rewrite and is
		// passed on unchanged.
		if( !CollectionUtils.isEmpty( filterList ) ){
			for( Map<String, Object> map: filterList ){
				initValue( "filter_value_fixed" ,  "filter_value" , "filter_value" , map, flowBuilder );
			}
		}

		List<Map<String, Object>> paramList = (List<Map<String, Object>>) item.get(PARAM_ENTRIES);
		if( !CollectionUtils.isEmpty( paramList ) ){
			for( Map<String, Object> map: paramList ){
				initValue( "param_value_fixed" ,  "param_value" , "param_value" , map, flowBuilder );
			}
		}

		boolean resultIsMap = D.x(item.get("resultismap"));
		DataRetrieverApplication application = new DataRetrieverApplication(metaSchema, D.s(assignment.get("var")), (List<Map<String, Object>>) item.get(RETRIEVER_ENTRIES),
				filterList, (List<Map<String, Object>>) item.get(SORT_ENTRIES), paramList, assignmentVar.isArray(), resultIsMap);
		node.biz(application);
	}



	/**
	 * 根据是固定值还是表达式来初始化过滤条件
	 */
	public static void initValue(String fixedName , String name  , String key , Map<String, Object> map ,FlowBuilder flowBuilder ){
		// A null string form of the fixed value means the entry uses an expression, so the text
		// under name is parsed by ServiceFlowParser; otherwise the fixed value is wrapped in an
		// ExprGetter with null as its second argument. Both callers pass the same key as name, so
		// the raw value is replaced in place in the entry map, and that list is what the
		// application later receives.
		Object filterValue = map.get(fixedName);
		if( D.s( filterValue ) == null  ){
			map.put(key, ServiceFlowParser.parseExprGetter(flowBuilder, D.s(map.get(name))));
		} else {
			map.put(key, new ExprGetter( filterValue , null ));
		}
	}

}
