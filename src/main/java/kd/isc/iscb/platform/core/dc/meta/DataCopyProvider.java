/*
 * Contract for the source side of a data copy. It covers the source schema and its type (table,
 * view, entity, query or struct) and the read scripts and connection. It also covers filters,
 * ordering, timestamp field, reference and entry tables, and a row limit, which a reader combines
 * to fetch records.
 */
package kd.isc.iscb.platform.core.dc.meta;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.Script;

/**
 * 源数据仓库，表达对源数据仓库的字段、还有如何读数据。
 *
 */
public interface DataCopyProvider extends ObjectSizeIgnored {
	
	/**
	 * 数据复制任务单编号和执行编号
	 * 
	 */
	Pair<String, String> getTaskNumber();
	
	/**
	 * 任务计数器
	 * 
	 */
	Counter getCounter();
	
	//表达关系的元数据模型
	
	/**
	 * 源集成对象
	 * 
	 */
	DynamicObject getSourceSchema();
	
	
	/**
	 * 源数据装饰器
	 * 
	 */
	SourceDataDecorator getSourceDataDecorator();
	
	/**
	 * 微服务方式，MQS主动推送数据
	 * 
	 */
	Object getPushedData();
	
	
	//表达关系的表结构
	
	boolean sourceIsTable();
	
	/**
	 * 源集成对象对应的表结构
	 * 
	 */
	Table getSourceTable();
	
	/**
	 * This name and the five type checks below are final in AbstractDataCopyProvider and read the
	 * source schema's "type" and "table_name" fields.
	 */
	String getSourceTableName();
	
	boolean sourceIsView();
	
	boolean sourceIsEntity();
	
	boolean sourceIsQuery();
	
	boolean sourceIsStruct();
	
	//表达关系的执行逻辑
	
	/**
	 * 源数据读取脚本
	 * 
	 */
	Script getReaderScript();
	
	/**
	 * 源数据库
	 * 
	 */
	ConnectionWrapper getSourceConnection();
	
	Map<String, Object> getSourceRequires();
	
	Script getSrcDataRetrieveScript();
	
	/**
	 * 过滤条件
	 * 
	 */
	Map<String, Object> getFilterParams();
	
	/**
	 * 根据当前属性配置预处理过滤条件
	 * 
	 */
	List<Map<String, Object>> prepareFilter();
	
	/**
	 * 是否支持文件复制
	 */
	boolean supportsFileCopy();
	
	/**
	 * 源集成对象表的关键字段
	 * 
	 */
	String getSourcePrimaryKey();
	
	
	String getSourceTsField();
	
	boolean hasConfigSourceTsField();
	
	
	String getExecutionId();
	
	List<Pair<String, String>> getOrderBy();
	
	Map<String, Pair<Schema, String>> getSourceRefTables();
	
	Map<String, Triple<Schema, String, String>> getSourceEntryTables();
	
	int getMaxCount();
	
	
	
	/**
	 * Providers that do not override this cannot supply the scheme object; any caller gets
	 * UnsupportedOperationException.
	 */
	default DynamicObject getSchema() {
		
		throw new UnsupportedOperationException("当前场景不支持。");	
	}

}
