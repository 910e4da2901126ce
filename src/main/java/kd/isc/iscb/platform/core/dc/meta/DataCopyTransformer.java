/*
 * Contract for the mapping step between source and target. It supplies the mapping script and its
 * context, both connections, and the flat and structured data types for building SQL. It also
 * gives access to target entry tables, judge fields and the task's execution, scheme and trigger
 * objects.
 */
package kd.isc.iscb.platform.core.dc.meta;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.Script;

/**
 * 数据转换器，转换逻辑是双仓库的属性映射关系。
 *
 */
public interface DataCopyTransformer extends ObjectSizeIgnored {
	
	//表达关系的映射脚本
	


	/**
	 * 映射脚本
	 * 
	 */
	Script getMappingScript();
	
	Map<String, Object> getMappingScriptContext();

	
	
	//用到的上下文，双仓库，参数
	
	ConnectionWrapper getTargetConnection();
	
	ConnectionWrapper getSourceConnection();
	
	Map<String, Object> getFilterParams();
	
	List<String> getJudgeFields();
	
	String findTargetEntryPK(String[] entry_names);
	
	Map<String, Pair<Table, String>> getTargetEntryTables();
	
	Map<String, Triple<Schema, String, String>> getSourceEntryTables();
	
	
	

	//数据的字段属性，主要用于解析成SQL时获取字段类型的依据
	Map<String, DataType> getTargetProperties();//key是扁平化属性
	
	Map<String, DataType> getSourceProperties();
	
	DataType getTargetPropertyDataType(String[] paths);//paths是结构化属性
	
	Table getTargetTable();
	
	/**
	 * Strict form of findTargetEntryTable: a null result from the lookup becomes an
	 * IscBizException naming the missing table, so callers never receive null.
	 */
	default Table getTargetEntryTable(String table_name) {
		Table table = findTargetEntryTable(table_name);
		if(table != null) {
			return table;
		}
		throw new IscBizException("目标分录表（"+table_name+"）不存在！");
	}
	
	/**
	 * Returns null when no entry table matches; getTargetEntryTable relies on this to decide
	 * whether to throw.
	 */
	Table findTargetEntryTable(String entry_name);
	
	boolean targetIsTable();
	
	/**
	 * Entry-level counterpart of getJudgeFields, looked up by entry table name.
	 */
	List<String> getEntryJudgeFields(String table_name);
	
	String getSourcePrimaryKey();

	
	//执行任务
	DynamicObject getExecution();
	
	//集成方案
	DynamicObject getSchema();
	
	//触发器
	DynamicObject getTrigger();
	
	Table getSourceTable();
	
	Object getSsid();
	
	
	DynamicObject getSourceSchema();
	
	DynamicObject getTargetSchema();
	

}
