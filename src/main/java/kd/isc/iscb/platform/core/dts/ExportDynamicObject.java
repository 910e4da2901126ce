/*
 * Exports business objects as one JSON document per line in UTF-8, optionally together with every
 * object they reference. Dependency loading builds a graph keyed by "entity,pk" by walking direct
 * reference fields, entry rows, handler-resolved indirect references and event sources for
 * event-type metadata. Each edge runs from the referenced object to the object that uses it. The
 * graph's topological sort gives the output order, and a cycle aborts the export. Each object is
 * then flattened to a map, limited to retained fields where configured, stripped of ignored fields
 * and tagged with its id, entity name and whether it was only pulled in as a dependency.
 */
package kd.isc.iscb.platform.core.dts;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.EventSrcUtil;
import kd.isc.iscb.platform.core.dts.handler.DataCopyPreHandler;
import kd.isc.iscb.platform.core.dts.handler.PreHandler;
import kd.isc.iscb.platform.core.dts.handler.PreHandlerFactory;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 导出DynamicObject对象
 *
 */
public class ExportDynamicObject {
	/**
	 * @param out
	 * @param objects
	 * @throws IOException
	 */
	public static void export(OutputStream out, DynamicObject... objects) throws IOException {
		// Always loads dependencies.
		export(out,objects,true);
	}

	
	/**
	 * @param out 
	 * @param objects
	 * @param isLoadDeps:是否加载依赖实体对象
	 * @throws IOException
	 */
	public static void export( OutputStream out, DynamicObject[] objects ,boolean  isLoadDeps) throws IOException {
		List<DynamicObject> list;
		// Without dependency loading the objects are written in the order given and every $isref
		// comes out false.
		if(isLoadDeps){
			list=loadObjectsAndDependencies(objects);
		}else{
			list=Arrays.asList(objects);
		}
		for (DynamicObject o : list) {
			Map<String, Object> map = object2map(o);
			// These markers are added after field filtering, so an ignore rule can never remove
			// them.
			map.put("$id", o.getPkValue());
			map.put("$entityname", o.getDataEntityType().getName());
			// $isref is true for objects pulled in only as dependencies and not among the
			// requested objects.
			map.put("$isref",!exists(o, objects));
			String s = Json.toString(map);
			out.write(s.getBytes(StandardCharsets.UTF_8));
			// The newline after each document lets a reader take one object per line.
			out.write('\n');
		}
	}

	/**
	 * 按照引用依赖关系，加载所有对象
	 * @param objects
	 * @return
	 */
	public static List<DynamicObject>  loadObjectsAndDependencies( DynamicObject[] objects ) {
		Graph<DynamicObject> g = new Graph<DynamicObject>();

		// append skips keys already present, so duplicated inputs and shared references each give
		// one node.
		for (DynamicObject o : objects) {
			append(g, o);
		}

		List<DynamicObject> list = g.topSort();
		//如果list的size()与g的nodeCount 不一致，则说明单据之间存在循环引用
		if(list.size()!= g.getNodeCount()){
			//获取存在循环引用关系的实体和单据
			Map<String, List<String>> bills=getCrossRefs(g, list);
			// Nodes missing from the sorted list are on or behind a cycle, e.g. two objects
			// referring to each other; the error lists them grouped by entity display name and
			// number.
			throw new IscBizException("单据之间存在循环引用关系，不能导出！涉及的单据有："+bills);
		}
		return list;
	}

	/**
	 * 获取存在循环引用关系的实体和单据
	 * @param g 节点依赖关系
	 * @param list 排序后的节点，即没有循环的节点
	 * @return
	 */
	public static Map<String, List<String>> getCrossRefs(Graph<DynamicObject> g,List<DynamicObject> list){
		Set<DynamicObject> nodes = g.getNodes();
		// Everything left after removing the sorted nodes is part of a cycle or depends on one.
		nodes.removeAll(list);
		Map<String, List<String>> bills=new HashMap<>();
		for (DynamicObject o : nodes) {
			String type=D.s(o.getDataEntityType().getDisplayName());
			List<String> numbers= bills.computeIfAbsent(type, k -> new ArrayList<>());
			// Bills are identified by their "number" field, grouped under the entity display name.
			numbers.add(D.s(o.get("number")));
		}
		return bills;
	}
	
	public static boolean exists(DynamicObject d, DynamicObject... objects) {
		for (DynamicObject tmp : objects) {
			// Matches on both primary key and entity name, since two entity types can share a pk
			// value.
			if (tmp.getPkValue().equals(d.getPkValue()) && tmp.getDataEntityType().getName().equals(d.getDataEntityType().getName())) {
				return true;
			}
		}
		return false;
	}

	private static Map<String, Object> object2map(DynamicObject o) {
		String entityName=o.getDataEntityType().getName();
		// Retained entities get a requires map that limits which fields are read; for others an
		// empty map is passed.
		Map<String, Object> requires=prepareRequires(entityName);
		Map<String, Object> data = DynamicObjectUtil.object2Map(o, requires);
		Map<String, Object> result=excludeFields(entityName,data);
		return result;
	}

	/**
	 * 准备需要加载的字段，只有保留实体才有
	 * @param entityName
	 * @return
	 */
	private static Map<String, Object> prepareRequires(String entityName) {
		if(EntityAndFieldsFilter.isRetainEntity(entityName)){
			Set<String> set=EntityAndFieldsFilter.getRetainMap().get(entityName);
			//添加保留字段
			Map<String, Object> requires=new HashMap<>(set.size());
			for(String s:set){
				requires.put(s, "1");
			}
			// id is always requested even when the retain set omits it, as for isc_sysconn.
			requires.put("id", "1");
			return  requires;
		}
		return Collections.emptyMap();
	}

	/**
	 * 忽略的字段
	 * @param entityName
	 * @param data
	 */
	private static Map<String, Object> excludeFields(String entityName, Map<String, Object> data) {
		Map<String,Set<String>> map=EntityAndFieldsFilter.getIgnoredMap();
		// Works on a copy so the map produced from the object is left as it is.
		Map<String,Object> result=new HashMap<>(data);
		//去掉忽略字段
		removeIgnoreFields(map.get("*"), result);//先去掉所有忽略字段
		// Entity-specific rules come on top of the global ones, e.g. isc_cn_config also loses user
		// and newpwd; a null set for other entities is skipped.
		removeIgnoreFields(map.get(entityName), result);//去掉特定字段
		return result;
	}

	/**去掉忽略字段
	 * @param fieldSet
	 * @param data
	 */
	private static void removeIgnoreFields(Set<String> fieldSet,Map<String,Object> data) {
		if(fieldSet!=null){
			for(String s:fieldSet){
				data.remove(s);
			}
		}
	}

	public static void append(Graph<DynamicObject> g, DynamicObject o) {
		boolean added = appendNode(g, o);
		// References are walked only when the node is new, which stops the recursion from
		// revisiting an object or looping on cyclic references.
		if (added) {
			appendReference(g, o);
		}
	}

	private static boolean appendNode(Graph<DynamicObject> g, DynamicObject o) {
		String key = getKey(o);

		// A key such as "isc_system,1001" identifies the object; the first object seen with that
		// key is kept.
		if (g.contains(key))
			return false;

		g.appendVertex(key, o);
		return true;
	}

	/**
	 * 添加引用对象，当属性为引用实体时作为引用对象添加到图中
	 * 迭代调用加载所有引用对象
	 * @param g
	 * @param o
	 */
	private static void appendReference(Graph<DynamicObject> g, DynamicObject o) {
		String to = getKey(o);
		DataEntityPropertyCollection collection = o.getDataEntityType().getProperties();
		String entityName=o.getDynamicObjectType().getName();
		for (IDataEntityProperty prop : collection) {
			String name=prop.getName();
			Object value = o.get(prop);
			// Ignored fields, including those outside a retain set, are not followed, so their
			// references never enter the export.
			if(EntityAndFieldsFilter.isIgnoredField(entityName,name)){
				continue;
			}
			if (value instanceof DynamicObject) {
				DynamicObject old = (DynamicObject) value;
				// The reference held on the property is reloaded by pk and type so that the full
				// object, with its own references, is walked.
				DynamicObject newObj = BusinessDataServiceHelper.loadSingle(old.getPkValue(), old.getDynamicObjectType().getName());
				appendReference(g, to, newObj);
			}else if(value instanceof DynamicObjectCollection){
				String parentEntityName=to.split(",")[0];
				// Data-copy entries may reference objects inside mapping, filter or sort rows,
				// which the data-copy handler resolves before the generic entry scan.
				if("isc_data_copy".equals(parentEntityName)){
					appendDcReferenceFromEntries(g, to, (DynamicObjectCollection)value);
				}
				appendReferenceFromEntries(g, to, (DynamicObjectCollection)value);
			}else if("isc_metadata_schema".equals(entityName)){
				if("EVT_RSC".equals(o.getString("type"))){
					String fullName=o.getString("full_name");
					DynamicObject eventSrcObject=EventSrcUtil.retrieveEventSrcObject(fullName);
					appendReference(g, to, eventSrcObject);
				}
			}
		}
	}

	/**
	 * 获取子属性引用
	 * @param g
	 * @param to
	 * @param entries
	 */
	private static void appendReferenceFromEntries(Graph<DynamicObject> g, String to, DynamicObjectCollection entries){
		for (DynamicObject e : entries) {
			DataEntityPropertyCollection collection = e.getDataEntityType().getProperties();
			String entityName=e.getDynamicObjectType().getName();
			for (IDataEntityProperty prop : collection) {
				String name=prop.getName();
				Object value = e.get(prop);
				if(EntityAndFieldsFilter.isIgnoredField(entityName,name)){
					continue;
				}
				// A registered indirect-ref field is handled by the parent's pre-handler only when
				// its value is non-empty, and this check comes first, so such a field never goes
				// down the direct-reference path.
				if(value!=null && !StringUtil.isEmpty(value.toString()) && (EntityAndFieldsFilter.isIndirectRef(to, entityName, name))){
					appendIndirectReference(g, to, e, name);
				}else if (value instanceof DynamicObject) {
					DynamicObject old = (DynamicObject) value;
					DynamicObject newObj = BusinessDataServiceHelper.loadSingle(old.getPkValue(), old.getDynamicObjectType().getName());
					appendReference(g, to, newObj);
				}
			}
		}
	}

	private static void appendDcReferenceFromEntries(Graph<DynamicObject> g, String to, DynamicObjectCollection entries){
		if(entries.isEmpty()){return;}
		// The row type is taken from the first row, so all rows of one collection are treated as
		// that type; an empty collection has already returned.
		String entityType=entries.get(0).getDataEntityType().getName();
		if("mapping_entries".equals(entityType)//映射关系
				||"filter_entries".equals(entityType)//过滤条件
				||"sort_entries".equals(entityType)//排序
				){
			List<DynamicObject> refs=DataCopyPreHandler.getIndirectRef(to, entries, entityType);
			if(!refs.isEmpty()){
				for(DynamicObject ref:refs){
					appendReference(g, to, ref);
				}
			}
		}
	}

	/**
	 * 获取复杂实体中的间接引用
	 * @param g
	 * @param to
	 * @param o 间接引用所在的对象
	 * @param field 间接引用所在的字段
	 */
	private static void appendIndirectReference(Graph<DynamicObject> g, String to, DynamicObject o,String field){
		String[] split = to.split(",");
		String entityName=split[0];
		// When no pre-handler is registered for the parent entity, or it returns null, the
		// indirect reference is dropped without error.
		PreHandler preHandler=PreHandlerFactory.get(entityName);
		if(preHandler!=null){
			DynamicObject ref=preHandler.getIndirectRef(to,o);
			if(ref!=null){
				appendReference(g, to, ref);
			}
		}
	}
	
	private static void appendReference(Graph<DynamicObject> g, String to, DynamicObject ref){
		// Ignored types are cut off here, so neither they nor anything they reference join the
		// graph.
		if(EntityAndFieldsFilter.isIgnoredRef(ref)){
			return;
		}
		if(EntityAndFieldsFilter.isReplaceRef(ref)){
			Object pk=ref.getPkValue();
			String replaceEntity=EntityAndFieldsFilter.getReplaceRefMap().get(ref.getDynamicObjectType().getName());
			// The replacement is loaded with the same pk under the new type, e.g. an
			// isc_system_query reference becomes the isc_system with that pk.
			ref=BusinessDataServiceHelper.loadSingle(pk, replaceEntity);
		}
		String from = getKey(ref);
		// An existing edge means this pair is already linked and the reference already walked.
		if (g.contains(from, to)){
			return;
		}
		// The node is added, and walked if new, before the edge, so both ends exist when the edge
		// from the referenced object to its user is appended.
		append(g, ref);
		g.append(from, to);
	}

	private static String getKey(DynamicObject o) {
		String entity = o.getDataEntityType().getName();
		// The pk is turned to text so that keys of any pk type compare as strings.
		String pk = o.getPkValue().toString();
		return entity + "," + pk;
	}
}
