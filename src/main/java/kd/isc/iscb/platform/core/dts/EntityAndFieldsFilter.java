/*
 * Holds fixed, process-wide filter tables used when exporting entity data. They record which
 * referenced entity types to skip, which to swap for another type, which entry fields hold
 * references that need a handler to resolve, which fields to drop or keep, and which fields
 * identify duplicates. The static initializer fills every table once at class load, and nothing in
 * this class adds to them later. Callers query through the static predicates or read the tables
 * through getters, some of which return the live map.
 */
package kd.isc.iscb.platform.core.dts;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.misc.Triple;

/**
 *
 * 导出实体及字段过滤
 */
public class EntityAndFieldsFilter {

	/**
	 * Entity type names whose referenced objects are left out of an export entirely, matched
	 * against the referenced object's dynamic type name.
	 */
	private static HashSet<String> ignoredRefSet=new HashSet<>();//忽略的引用
	/**
	 * Each triple is parent entity, entry entity and field; a match means the field's value is not
	 * a direct reference and must be resolved by the parent's pre-handler.
	 */
	private static HashSet<Triple<String, String, String>> indirectRefSet=new HashSet<>();//需要间接处理某个引用的三个要素：单据，复杂实体，字段
	private static Map<String, String> replaceRefMap =new HashMap<>();  // 替换引用实体, key为被替换实体, value为要替换的实体
	
	/**
	 * Nothing in this class reads this map; it is only exposed through getIgnoredRepeatEntityMap.
	 */
	private static Map<String, Set<String>> ignoredRepeatEntityMap=new HashMap<>();//key为bos实体名称，value为用于校验是否重复的字段
	/**
	 * 保留字段 如果该实体有配置时，只保留配置中的字段
	 */
	private static Map<String,Set<String>> retainMap=new HashMap<>();
	
	/**
	 * 可忽略字段，全局忽略：key="*"，特别忽略用实体名称做key
	 */
	private static Map<String,Set<String>> ignoredMap=new HashMap<>();
	
	static {
		// The tables are created by their field initializers, which run before this block because
		// they are declared earlier, so these calls can fill them.
		addIndirectRef();
		addIgnoredRef();
		addReplaceRef();
		addIgnoredRepeatEntity();
		addRetainFields();
		addIgnoredFields();
	}

	/**
	 * 添加间接引用实体
	 */
	private static void addIndirectRef() {
		indirectRefSet.add(new Triple<String, String, String>("isc_metadata_schema", "prop_entryentity", "data_schema"));
	}

	/**
	 * 添加忽略的引用类型
	 */
	private static void addIgnoredRef() {
		ignoredRefSet.add("isc_database_link");
		ignoredRefSet.add("isc_mq");
		ignoredRefSet.add("bos_entityobject");
		ignoredRefSet.add("bos_devportal_bizcloud");
		ignoredRefSet.add("bos_devportal_bizapp");
		ignoredRefSet.add("sch_job");
		ignoredRefSet.add("sch_schedule");
	}

	/**
	 * 添加替换引用类型
	 */
	private static void addReplaceRef() {
		replaceRefMap.put("isc_system_query", "isc_system");
	}

	/**
	 * 添加可忽略重复的实体及字段
	 */
	private static void addIgnoredRepeatEntity() {
		Set<String> tmp=new HashSet<>();
		tmp.add("name");
		ignoredRepeatEntityMap.put("isc_sysconn", tmp);
		
		tmp=new HashSet<>();
		tmp.add("number");
		tmp.add("name");
		ignoredRepeatEntityMap.put("isc_system", tmp);
	}
	
	/**
	 * 添加保留字段
	 */
	private static void addRetainFields(){
		Set<String> retainSet=new HashSet<>();
		
		//isc_sysconn 保留字段 
		retainSet.add("name");
		retainSet.add("group");
		retainSet.add("protocol");
		retainSet.add("connectableothersystem");
		retainSet.add("enable");
		retainSet.add("version");
		retainMap.put("isc_sysconn", retainSet);
		
		retainSet=new HashSet<>();
		retainSet.add("id");
		retainSet.add("masterid");
		retainSet.add("number");
		retainSet.add("name");
		retainSet.add("type");
		retainSet.add("server_port");
		retainSet.add("status");
		retainSet.add("enable");
		retainMap.put("isc_mq_server", retainSet);
	}
	
	/**
	 * 添加可忽略字段
	 */
	private static void addIgnoredFields(){
		//kd系统字段
		Set<String> fieldSet=new HashSet<>();
		fieldSet.add("multilanguagetext");
		fieldSet.add("creater");
		fieldSet.add("creater_id");
		fieldSet.add("creator");
		fieldSet.add("creator_id");
		fieldSet.add("modifier");
		fieldSet.add("modifier_id");
		fieldSet.add("last_modifier");
		fieldSet.add("last_modifier_id");
		
		fieldSet.add("dblink");
		fieldSet.add("dblink_id");
		
		fieldSet.add("password");
		
		ignoredMap.put("*", fieldSet);
		
		//元数据
		fieldSet=new HashSet<>();
		fieldSet.add("error_stack");
		fieldSet.add("error_stack_tag");
		ignoredMap.put("isc_metadata_schema", fieldSet);
		
		//业务网关
		fieldSet=new HashSet<>(2);
		fieldSet.add("user");
		fieldSet.add("newpwd");
		ignoredMap.put("isc_cn_config", fieldSet);
	}

	/**
	 * 判断实体字段是否忽略
	 * @param entityName 实体名称
	 * @param fieldName 字段名称
	 * @return
	 */
	public static boolean isIgnoredField(String entityName,String fieldName){
		// The global "*" entry always exists after static setup, so this lookup does not return
		// null; a globally ignored field such as "password" is dropped even on retained entities.
		if(ignoredMap.get("*").contains(fieldName)){
			return true;
		}
		// Retained entities keep only listed fields: on isc_sysconn "group" gives false and
		// "remark" gives true. Entities without a retain entry keep everything else, and their
		// per-entity ignoredMap entries are not consulted here.
		Set<String> set=retainMap.get(entityName);
		if(set!=null){
			return !set.contains(fieldName);
		}
		return false;
	}
	
	public static boolean isRetainEntity(String entityName){
		return retainMap.containsKey(entityName);
	}
	
	/**
	 * 判断实体的引用是否忽略
	 * @param o
	 * @return
	 */
	public static boolean isIgnoredRef(DynamicObject o){
		// Uses the object's dynamic type name, so the check works on any loaded reference
		// regardless of its primary key.
		return ignoredRefSet.contains(o.getDynamicObjectType().getName());
	}
	
	/**
	 * 判断字段是否间接引用实体
	 * @param parent
	 * @param entity
	 * @param field
	 * @return
	 */
	public static boolean isIndirectRef(String parent,String entity,String field){
		// The parent is a graph key of the form "entity,pk", so only the part before the first
		// comma is matched; e.g. "isc_metadata_schema,42" with prop_entryentity and data_schema
		// matches the registered triple. Matching relies on Triple's equals and hashCode.
		return indirectRefSet.contains(new Triple<String, String, String>(parent.split(",")[0],entity, field));
	}
	
	/**
	 * Returns the live map, so any change a caller makes alters filtering for the whole process.
	 */
	public static  Map<String, Set<String>> getRetainMap(){
		return retainMap;
	}
	
	public static  Map<String, Set<String>> getIgnoredMap(){
		return ignoredMap;
	}
	
	// Map<被替换实体, 替换实体>
	public static Map<String, String> getReplaceRefMap() {
		return replaceRefMap;
	}

	public static boolean isReplaceRef(DynamicObject ref) {
		return replaceRefMap.containsKey(ref.getDynamicObjectType().getName());
	}

	public static  Set<String> getIgnoredRefSet(){
		// Returns a shallow copy so callers cannot add or remove entries in the shared set.
		return (Set<String>) ignoredRefSet.clone();
	}
	
	public static  Set<Triple<String, String, String>> getIndirectRefSet(){
		return (Set<Triple<String, String, String>>) indirectRefSet.clone();
	}

	public static  Map<String, Set<String>> getIgnoredRepeatEntityMap(){
		return ignoredRepeatEntityMap;
	}
	
	private void clearCollection(){
		ignoredRefSet.clear();
		indirectRefSet.clear();
	}
}
