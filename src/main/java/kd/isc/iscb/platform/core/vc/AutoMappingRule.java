/*
 * Converts a source-system ID into a target-system value by reusing a data copy schema. It first
 * checks recorded OID mappings, then reads the source record's judge fields, translates them
 * through the schema's mapping and looks up the matching target record. When no target is found it
 * can run the data copy for that single record and return the new target ID, or re-read the
 * configured value attribute. The source and target connections are re-chosen from the schema's
 * data sources, so the rule may work with the passed connections swapped. Param, mapping and the
 * metadata objects are built lazily on first use and kept for later casts.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.DataCopyOidLog;
import kd.isc.iscb.platform.core.dc.e.DataCopyOidLookup;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutput;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 自动映射规则。
 * 
 * 系统间映射字段对应的自定义内容为目标系统与源系统相同的内容，即字段及值相同。
 * 
 */
class AutoMappingRule extends AbstractValueConversionRule {
	
	private static final String FULL_NAME = "full_name";
	private static final String FILTER_LINK = "filter_link";
	private static final String FILTER_VALUE = "filter_value";
	private static final String FILTER_COMPARE = "filter_compare";
	private static final String FILTER_COLUMN = "filter_column";
	private static final String FIELD_NUMBER="number";

	private DataCopyParam param;
	/** 映射转换执行对象 */
	private DataCopyMapping mapping;

	/** 引用的集成方案 */
	private DynamicObject schema;
	/** 是否记录OID映射关系 */
	private boolean record_oid_mappings;

	/** 源实体定义 */
	private DynamicObject source;
	/** 目标实体定义 */
	private DynamicObject target;
	
	/**
	 * When true, a missing target record makes the rule run the schema's data copy for that one
	 * source ID instead of failing.
	 */
	private boolean run_data_copy_on_missed;
	
	/**真实的源数据的链接 */
	private ConnectionWrapper real_src;
	/** 真实的目标数据链接 */
	private ConnectionWrapper real_tar;
	
	/** 目标系统自定义值字段。未设置此项时表示目标值是为目标系统的main表的主键。*/
	private String value_attribute;
	
	/**
	 * Returns the connection picked by setRealSrc, so every source query in this class and the
	 * DataCopyParam built from it use the schema's real source.
	 */
	@Override
	public ConnectionWrapper getSourceConnection() {
		return real_src;
	}
	
	@Override
	public ConnectionWrapper getTargetConnection() {
		return real_tar;
	}

	/**
	 * 同步字段值映射规则的构造函数
	 * 
	 * @param cfg  数据表“值转换规则”的一行数据
	 * @param src  当前值转换规则作用的源系统连接
	 * @param tar  当前值转换规则作用的目标系统连接
	 */
	AutoMappingRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);
		
		// 是否在目标系统缺失时执行数据映射服务
		run_data_copy_on_missed = D.x(cfg.get("run_data_copy_on_missed"));
		// 引用的集成方案
		long data_copy_schema_id = cfg.getLong("data_copy_schema_id");
		// The referenced data copy schema supplies the mapping, the OID setting and the data
		// sources read below.
		schema = BusinessDataServiceHelper.loadSingle(data_copy_schema_id, "isc_data_copy");
		// 判断集成方案和映射规则的源对象是否一致，不一致时报错退出
		if(schema.getLong("source_schema_id") != cfg.getLong("source_data_schema_id")) {
			throw new IscBizException("值转换规则（"+cfg.get("number")+"）的源对象与其引用的集成方案的源对象不一致！");
		}
		// 判断集成方案和映射规则的目标对象是否一致，不一致时报错退出
		if(schema.getLong("target_schema_id") != cfg.getLong("target_data_schema_id")) {
			throw new IscBizException("值转换规则（"+cfg.get("number")+"）的目标对象与其引用的集成方案的目标对象不一致！");
		}
		// 是否记录OID映射关系
		record_oid_mappings = D.x(schema.get("record_oid_mappings"));
		// 目标系统自定义值字段
		value_attribute = D.s(cfg.get("value_attribute"));
		// 获取真实的源
		setRealSrc(src, tar);
		// 获取真实的目标
		setRealTar(src, tar);
	}

	private void setRealTar(ConnectionWrapper src, ConnectionWrapper tar) {
		// 获取目标数据源
		long data_target_id = schema.getLong("data_target_id");
		DynamicObject data_target = BusinessDataServiceHelper.loadSingle(data_target_id, "isc_data_source");
		long tar_dblink_id = data_target.getLong("dblink_id");
		// The target data source's dblink id is matched against the passed connections; with src
		// id 10, tar id 20 and dblink 10, the rule writes through src. If neither matches, tar is
		// kept.
		if(tar_dblink_id == tar.getConfig().getLong("id")) {
			real_tar = tar;
		} else if(tar_dblink_id == src.getConfig().getLong("id")) {
			real_tar = src;
		} else {
			real_tar = tar;
		}
	}

	private void setRealSrc(ConnectionWrapper src, ConnectionWrapper tar) {
		// 获取源数据源
		long data_source_id = schema.getLong("data_source_id");
		DynamicObject data_source = BusinessDataServiceHelper.loadSingle(data_source_id, "isc_data_source");
		// 判断源数据库链接和参数的源连接是否一致，与目标连接一致时源和目标互换
		long src_dblink_id = data_source.getLong("dblink_id");
		// Example: src config id 10, tar config id 20 and source dblink 20 give real_src = tar, so
		// the rule reads from the passed target connection. With no match it falls back to src.
		if(src_dblink_id == src.getConfig().getLong("id")) {
			real_src = src;
		} else if(src_dblink_id == tar.getConfig().getLong("id")){
			real_src = tar;
		} else {
			real_src = src;
		}
	}

	/**
	 * Order matters: the OID lookup needs only the metadata objects, while every later step needs
	 * param and mapping, which prepareForMapping creates.
	 */
	@Override
	public Object cast(String id) {
		// 根据OID映射字段查询目标ID
		String target_oid = lookupTargetOid(id);
		if(target_oid != null) {
			// 映射表中存在所需OID，直接返回目标OID
			return target_oid;
		}
		prepareForMapping();
		// 根据源系统ID，查询判定字段的源系统值，以便将其用于目标系统字段的查询
		Map<String, Object> src_data = loadSourceJudgeKeys(id);
		DynamicObject cfg = getRuleConfig();
		// No source record exists for id. With a default value configured the rule returns null
		// instead of failing; otherwise the source entity is loaded only so its name can appear in
		// the error.
		if(src_data == null) {
			if(D.s(cfg.get("default_value")) != null) {
				return null;
			}
			prepareForLookup();
			throw new IscBizException("ID为（"+id+"）的“"+source.getString("name")+"”不存在！");
		}
		// Only the judge fields are translated, giving the target field values that identify the
		// same record.
		Map<String, Object> tar_data = mapping.translateJudgeFieldsOnly(src_data);
		Object target = loadTargetValue(tar_data);
		if(target == null) {
			// When a data copy trigger is configured, the rule returns null and does not run the
			// copy itself.
			if(cfg.get("data_copy_trigger") != null) {
				return null;
			}
			if(run_data_copy_on_missed) {
				// The copy runs inside a trace scope of type EXE_DCS for the schema; its result is
				// the new target primary key.
				target = TraceStack.run(TraceType.EXE_DCS, mapping.getParam().getSchema(), new TraceTask() {
					@Override
					public Object invoke() {
						return runDataCopy(id);
					}
				});
				// runDataCopy yields the target primary key, so when the rule wants another
				// attribute the freshly written record is queried again with the same judge
				// values.
				if(value_attribute != null) {
					target = loadTargetValue(tar_data);
				}
			} else {
				// Without a default value the failure is reported with the source judge values,
				// after dropping the $id and $pk entries from the message. With a default value,
				// target stays null and is returned.
				if(D.s(cfg.get("default_value")) == null) {
					src_data.remove("$id");
					src_data.remove("$pk");
					throw new IscBizException("根据转换规则（" + cfg.getString("number") + "：" + cfg.getString("name") + "）无法将源系统字段值（" + src_data
							+ "）转换为目标系统值！\r\n" + "解决办法：请检查（1）依赖的基础资料是否已同步；（2）使用的值转换规则是否恰当；（3）值转换规则的实现是否正确，参考资料：help.example/article/45419。");
				}
			}
		}
		return target;
	}

	/**
	 * 根据源系统ID，首先从数据映射表中查找目标系统ID，如果找不到则返回null值。
	 * 
	 * @param id  源系统ID
	 * 
	 * @return 未找到返回null，找到返回目标系统ID
	 */
	private String lookupTargetOid(String id) {
		// With OID recording off the schema keeps no mapping records, so the lookup is skipped and
		// cast goes straight to the judge-field query.
		if(!record_oid_mappings) {
			return null;
		}
		prepareForLookup();
		// The pk values of the real connections' configs identify the connection pair in the
		// mapping lookup.
		long source_connection = D.l(getSourceConnection().getConfig().getPkValue());
		long target_connection = D.l(getTargetConnection().getConfig().getPkValue());
		return DataCopyOidLookup.lookup(id, source_connection, source, target_connection, target);
	}

	/**
	 * 运行数据映射服务，执行后源系统与目标系统的数据完成映射。
	 * 
	 * @param src_id 映射数据对象在源系统的ID
	 * @return 数据映射生成的目标系统ID
	 */
	private Object runDataCopy(String src_id) {
		/* 读取整个源表数据 */
		Map<String, Object> src_data = loadSourceData(src_id);		
		/* 转换数据 */
		Map<String, Object> tar_data = mapping.translateAll(src_data);
		/* 保存转换后的数据到目标 */
		Object tar_id = saveTargetData(tar_data);
		/* 记录日志数据 */
		if(param.isRecordOidLog()) {
			// Logging and mapping follow the schema's settings; a saved OID mapping lets later
			// casts for this id be answered by lookupTargetOid when OID recording is on.
			DataCopyOidLog.saveLog(param, src_data, tar_data, null);
		}
		/* 记录OID映射关系 */
		if(param.recordOidMappings()) {
			DataCopyOidLookup.saveOidMapping(param, src_data, tar_data);
		}
		return tar_id;
	}

	private Object saveTargetData(Map<String, Object> tar_data) {
		// A fresh output is used per call: prepare checks the write settings, write stores the
		// record and commit finishes it, in that order.
		DataCopyOutput output = new DataCopyOutput(param);
		// 检查数据写入设置，如实体、字段、静态值之类的配置是否正常
		output.prepare();		
		// 保存目标数据
		output.write(tar_data);
		output.commit();
		// The target primary key is read from tar_data after the write; a null here means the copy
		// gave no ID the rule could return.
		Object id = tar_data.get(param.getTargetPrimaryKey());
		if(id != null) {
			return id;
		}
		throw new UnsupportedOperationException("数据集成方案（"+param.getSchema().get(FIELD_NUMBER)
				+"）执行后没有返回目标单ID，自动映射规则（"+getRuleConfig().get(FIELD_NUMBER)+"）不能将其用于自动同步。");
	}

	private Map<String, Object> loadSourceData(String id) {
		Map<String, Object> data = innerLoadSourceData(id);
		// DataRow results from table queries become plain maps before the decorator and the
		// mapping use them.
		if(data instanceof DataRow) {
			data = ((DataRow)data).toMap();
		}
		// An optional decorator from the schema may adjust the loaded source data before
		// translation.
		SourceDataDecorator decorator = param.getSourceDataDecorator();
		if(decorator != null) {
			decorator.decorate(data, param);
		}
		return data;
	}

	private Map<String, Object> innerLoadSourceData(String id) {
		// Table sources are checked before entity sources; any other source kind cannot be loaded
		// by id and raises an error.
		if(param.sourceIsTable()) {
			return loadSourceDataFromTable(id);
		}
		if(param.sourceIsEntity()) {
			return loadSourceDataFromEntity(id);
		}
		throw new UnsupportedOperationException("数据集成方案（"+param.getSchema().get(FIELD_NUMBER)
				+"）的源不是数据表或实体，不能用于自动映射规则（"+getRuleConfig().get(FIELD_NUMBER)+"）！");
	}

	/**
	 * 准备用于构造数据映射的相关对象
	 */
	private void prepareForMapping() {
		// param and mapping are created together on the first call and reused; loadTargetValue and
		// runDataCopy rely on them existing.
		if(mapping == null) {
			this.param = new DataCopyParam(schema, getSourceConnection(), getTargetConnection());
			mapping = new DataCopyMapping(param);
		}
	}

	/**
	 * 准备用于查询用的源、目标实体对象的相关内容。
	 */
	private void prepareForLookup() {
		// Only target is checked, since source and target are loaded together here.
		if(target == null) {
			source = BusinessDataServiceHelper.loadSingle(schema.getLong("source_schema_id"), "isc_metadata_schema");
	        target = BusinessDataServiceHelper.loadSingle(schema.getLong("target_schema_id"), "isc_metadata_schema");
		}
	}

	private Object loadTargetValue(Map<String, Object> data) {
		// The judge values are already translated into target field names, so they are used
		// directly as the target filter.
		if(param.targetIsTable()) {
			return loadTargetValueFromTable(data);
		}
		return loadTargetValueFromEntity(data);
	}

	private Object loadTargetValueFromTable(Map<String, Object> data) {
		ConnectionWrapper tar = getTargetConnection();
		// TableUtil builds a single-value query for the attribute filtered by the judge fields,
		// filling the bind values and SQL types into the two lists.
		Table table = ConnectionManager.getTable(tar, param.getTargetTableName());
		String jf = param.getJudgeField();
		List<String> judgeFields = param.getJudgeFields();
		String attribute = getTargetValueAttribute();
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();
		String sql = TableUtil.generateQuerySingleValueSQL(table, attribute, data, jf, judgeFields, values, types);
		ObjectReader<DataRow> reader = tar.executeQuery(sql, values, types);
		try {
			// Only the first row is read; if several target rows match, the others are ignored.
			DataRow row = reader.read();
			if(row == null) {
				return null;
			}			
			return row.getValue(0);
		} finally {
			reader.close();
		}
	}

	private String getTargetValueAttribute() {
		// Example: with value_attribute null the target primary key value is returned; with it set
		// to another field, that field's value is returned instead.
		return value_attribute==null ? param.getTargetPrimaryKey() : value_attribute;
	}

	private Object loadTargetValueFromEntity(Map<String, Object> tar_data) {
		Map<String, Object> requires = new HashMap<String, Object>();
		String attribute = getTargetValueAttribute();
		requires.put(attribute, 1);
		// One equality condition is added per judge field, joined by AND.
		List<Map<String, Object>> filter = new ArrayList<Map<String,Object>>(param.getJudgeFields().size());
		for(String name : param.getJudgeFields()) {
			Map<String, Object> item = new HashMap<String, Object>();
			filter.add(item);			
			item.put(FILTER_COLUMN, name);
			item.put(FILTER_COMPARE, "=");
			item.put(FILTER_VALUE, tar_data.get(name));
			item.put(FILTER_LINK, "AND");
		}
		// The last condition carries no link. This needs at least one judge field, since the last
		// item is addressed by index.
		filter.get(filter.size()-1).remove(FILTER_LINK);
		String entity = param.getTargetSchema().getString(FULL_NAME);
		ConnectionWrapper tar = getTargetConnection();
		// Only the value attribute is requested, and the first returned map supplies the result.
		ObjectReader<Map<String, Object>> reader = tar.getFactory().query(tar, entity, requires, filter, null);
		try {
			Map<String, Object> map = reader.read();
			return map==null ? null : map.get(attribute);
		} finally {
			reader.close();
		}
	}

	private Map<String, Object> loadSourceJudgeKeys(String id) {
		if(param.sourceIsTable()) {
			return loadSourceJudgeKeysFromTable(id);
		}
		if(param.sourceIsEntity()) {
			return loadSourceJudgeKeysFromEntity(id);
		}
		throw new UnsupportedOperationException("数据集成方案（"+param.getSchema().get(FIELD_NUMBER)
				+"）的源不是数据表或实体，不能用于自动映射规则（"+getRuleConfig().get(FIELD_NUMBER)+"）！");
	}

	private Map<String, Object> loadSourceDataFromEntity(String id) {
		// Unlike the judge-key query, this requests every field the schema needs, filtered by
		// source primary key equal to id.
		Map<String, Object> requires = SQLUtil.prepareRequires(param.getSchema());
		List<Map<String, Object>> filter = new ArrayList<Map<String,Object>>();
		Map<String, Object> item = new HashMap<String, Object>();
		filter.add(item);			
		item.put(FILTER_COLUMN, param.getSourcePrimaryKey());
		item.put(FILTER_COMPARE, "=");
		item.put(FILTER_VALUE, id);
		String entity = param.getSourceSchema().getString(FULL_NAME);
		ConnectionWrapper src = getSourceConnection();
		ObjectReader<Map<String, Object>> reader = src.getFactory().query(src, entity, requires, filter, null);
		try {
			return reader.read();
		} finally {
			reader.close();
		}
	}

	private Map<String, Object> loadSourceJudgeKeysFromEntity(String id) {
		// Requests just the source judge fields; the result is the map the mapping translates.
		Map<String, Object> requires = new HashMap<String, Object>(param.getSourceJudgeFields().size());
		for(String name : param.getSourceJudgeFields()) {			
			requires.put(name, 1);
		}
		List<Map<String, Object>> filter = new ArrayList<Map<String,Object>>();
		Map<String, Object> item = new HashMap<String, Object>();
		filter.add(item);			
		item.put(FILTER_COLUMN, param.getSourcePrimaryKey());
		item.put(FILTER_COMPARE, "=");
		item.put(FILTER_VALUE, id);
		String entity = param.getSourceSchema().getString(FULL_NAME);
		ConnectionWrapper src = getSourceConnection();
		ObjectReader<Map<String, Object>> reader = src.getFactory().query(src, entity, requires, filter, null);
		try {
			return reader.read();
		} finally {
			reader.close();
		}
	}

	private Map<String, Object> loadSourceDataFromTable(String id) {
		ConnectionWrapper cn = getSourceConnection();
		Table table = ConnectionManager.getTable(cn, param.getSourceTableName());
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		// select fields
		for(int i=0; i<table.getFieldCount(); i++) {
			Column f = table.getField(i);
			if(sql.length()>"SELECT ".length()) {
				sql.append(", ");
			}
			sql.append(f.getBinding());
		}
		// from
		sql.append(" FROM ").append(table.getQuotedName());
		// where
		Column pk = table.getPrimaryKey();
		// The id is bound as a parameter, converted by the primary key column and typed with its
		// SQL type.
		sql.append(" WHERE ").append(pk.getBinding()).append("=?");
		List<Object> values = Collections.singletonList(pk.toSqlParam(id));
		List<Integer> types = Collections.singletonList(pk.getSqlType());
		ObjectReader<DataRow> reader = cn.executeQuery(sql.toString(), values, types);
		try {
			// Returns null when no row has this key, which cast treats as a missing source record.
			return (Map) reader.read();
		} finally {
			reader.close();
		}
	}

	private Map<String, Object> loadSourceJudgeKeysFromTable(String id) {
		ConnectionWrapper cn = getSourceConnection();
		Table table = ConnectionManager.getTable(cn, param.getSourceTableName());
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		// select fields
		for(String name : param.getSourceJudgeFields()) {
			Column f = table.getField(name);
			if(sql.length()>"SELECT ".length()) {
				sql.append(", ");
			}
			sql.append(f.getBinding());
		}
		// from
		sql.append(" FROM ").append(table.getQuotedName());
		// where
		Column pk = table.getPrimaryKey();
		sql.append(" WHERE ").append(pk.getBinding()).append("=?");
		List<Object> values = Collections.singletonList(pk.toSqlParam(id));
		List<Integer> types = Collections.singletonList(pk.getSqlType());
		ObjectReader<DataRow> reader = cn.executeQuery(sql.toString(), values, types);
		try {
			return (Map) reader.read();
		} finally {
			reader.close();
		}
	}

	@Override
	public boolean useDbCache() {
		DynamicObject cfg = getRuleConfig();
		return D.x(cfg.getString(IS_CACHED));
	}

	@Override
	public boolean useRedisCache() {
		return this.useDbCache();
	}

}
