/*
 * Contract for the target side of a data copy. It covers the target schema and table, the judge
 * fields that tell whether a record already exists, and error and rollback policy. It also covers
 * batching, MQ publishing and the actions and proxy user used when writing.
 */
package kd.isc.iscb.platform.core.dc.meta;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.Script;

/**
 * 目标数据仓库，表达对目标数据仓库的字段、还有如何写入数据。
 *
 */
public interface DataCopyConsumer extends ObjectSizeIgnored {
	
	//表达关系的元数据模型
	
	/**
	 * 目标集成对象
	 * 
	 */
	DynamicObject getTargetSchema();
	
	/**
	 * 任务计数器
	 * 
	 */
	Counter getCounter();	
	
	/**
	 * 目标集成对象的关键字段
	 * 
	 */
	Map<String, List<String>> getTargetJudgeFields();	
	
	/**
	 * 保存错误日志
	 */
	void saveTargetErrorLog(Throwable e, Map<String, Object> data_map);
	
	//主要是用来判断当前的数据是否存在的标识字段
	List<String> getJudgeFields();
	
	/**
	 * Returns the single judge field only when there is exactly one. With ["number"] the result is
	 * "number"; an empty list or a composite key such as ["org", "number"] gives null, and callers
	 * must then use getJudgeFields.
	 */
	default String getJudgeField() {
		List<String> judgeFields = getJudgeFields();
		return judgeFields.size() == 1 ? judgeFields.get(0) : null;
	}
	
	boolean targetToMQ();
	
	//目标是否为MQS事件订阅
	boolean targetIsMQS();
	
	String getDataProducerDesc();
	
	/**
	 * 数据处理器
	 * 
	 */
	String getTargetDataHandler();
	
	/**
	 * 目标数据脚本
	 * 
	 */
	Script getTargetDataScript();


	/**
	 * 是否支持批处理
	 */
	boolean isBatchMode();
	
	/**
	 * The target type checks, table, table name and primary key are implemented as final in
	 * AbstractDataCopyConsumer from the target schema's metadata.
	 */
	boolean targetIsTable();
	
	boolean targetIsEntity();
	
	boolean targetIsService();
	
	/**
	 *  发生错误后是否回滚
	 */
	boolean isRollbackOnError();
	
	/**
	 *  发生错误后退出任务
	 */
	boolean isBreakOnError();
	
	Map<String, Pair<Table, String>> getTargetEntryTables();
	
	boolean supportsBizBatchAction();
	
	/**
	 * 发布队列
	 * 
	 */
	DynamicObject getPublisherQueue();
	
	List<DynamicObject> getPublisherQueueList();
	
	ConnectionWrapper getTargetConnection();
	

	Collection<String> getTargetFields(String entryName);
	//数据操作数据表
	Table getTargetTable();

	
	/**
	 * 获取代理用户
	 */
	String getProxyUser(Map<String, Object> data_map);

	List<String> getTargetActions();

	/**
	 * By default no action parameters; the empty map from Collections.emptyMap cannot be modified,
	 * so callers must not add to it.
	 */
	default Map<String, Object> getTargetActionParams() {
		return Collections.emptyMap();
	}
	
	int getBatchSize();
	
	/**
	 * 目标集成对象的主键
	 * 
	 */
	String getTargetPrimaryKey();
	
	Pair<String, String> getTaskInfo();
	
	Map<String, Object> getFilterParams();
	
	String getTargetTableName();

}
