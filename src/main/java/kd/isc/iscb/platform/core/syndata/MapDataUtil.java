/*
 * Builds and refreshes the value-mapping rows that pair source-system reference data with
 * target-system reference data for one conversion rule, and runs a rule to translate a single
 * value. autoMapData loads both sides' basic data and indexes the targets by oid, number and name.
 * It then disables every existing mapping of the rule and walks the source records. A source whose
 * oid already has a mapping is updated, and re-enabled if its target still exists; any other
 * source gets a new mapping. Matching tries exact number, then exact name, then an optional
 * substring match on name. syncBaseData makes sure a base schema exists for each side and submits
 * sync jobs through SynDataUtil.
 */
package kd.isc.iscb.platform.core.syndata;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.vc.ValueConversionRule;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleFactory;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

public class MapDataUtil {
	

	private static final String ENTITY_ISC_MAPPING_DATA = "isc_mapping_data";

	private static final String FIELD_NAME = "name";

	private static final String FIELD_OID = "oid";

	private static final String FIELD_MODIFYTIME = "modifytime";

	private static final String FIELD_CREATETIME = "createtime";

	private static final String FIELD_STATUS = "status";
	
	private static final String FIELD_ENABLE = "enable";
	
	private static final String ENTITY_ISC_BASE_SCHEMA = "isc_base_schema";

	private static final String FIELD_DATA_SCHEMA = "data_schema";
	
	private static final String FIELD_NUMBER = "number";
	
	private static Log logger = LogFactory.getLog(MapDataUtil.class);
	
	/**
	 * Known spellings of a number field. Lookups are exact and case-sensitive, so a spelling not
	 * listed here, such as "NUMBER", is not recognised.
	 */
	private static final HashSet<String> numberList = new HashSet<String>(8);
	
	private static final HashSet<String> nameList = new HashSet<String>(5);
	static {
		numberList.add("number");
		numberList.add("Number");
		numberList.add("FNumber");
		numberList.add("Fnumber");
		numberList.add("fnumber");
		numberList.add("FBillNo");
		numberList.add("billno");
		numberList.add("FNUMBER");
		
		nameList.add("name");
		nameList.add("Name");
		nameList.add("FName");
		nameList.add("Fname");
		nameList.add("fname");
	}

	/**
	 * A plain HashSet lookup, so a null argument simply returns false.
	 */
	public static boolean existNumber(String number){
		return numberList.contains(number);
	}
	public static boolean existName(String name){
		return nameList.contains(name);
	}
	
	
	/**
	 * 执行自动匹配逻辑
	 * 
	 * @param converRule 值转换方案
	 */
	public static void autoMapData(DynamicObject converRule, DynamicObject log) {
		// Delegates with a ProgressCache built from -1, -1, for callers that have no progress
		// display to feed.
		autoMapData(converRule, log, new ProgressCache(-1, -1));
		
	}
	
	/**
	 * 执行自动匹配逻辑
	 * 
	 * @param converRule 值转换方案
	 */
	public static void autoMapData(DynamicObject converRule, DynamicObject log, ProgressCache progress) {

		// 获取源系统参照数据
		DynamicObject source_data_schema = converRule.getDynamicObject("source_data_schema");

		DynamicObjectCollection sourceDataCollection = getDataCollection(source_data_schema);

		// 获取目标系统参照数据
		DynamicObject target_data_schema = converRule.getDynamicObject("target_data_schema");

		DynamicObjectCollection targetDataCollection = getDataCollection(target_data_schema);

		// These three indexes are filled by initMap and read-only afterwards. The oid index serves
		// already-matched mappings and the number and name indexes serve new matching.
		Map<String, DynamicObject> targetOidMap = new HashMap<>();

		Map<String, DynamicObject> targetNumberMap = new HashMap<>();

		Map<String, DynamicObject> targetNameMap = new HashMap<>();

		initMap(targetDataCollection, targetOidMap, targetNumberMap, targetNameMap);

		// Maps source_id to mapping row id for every mapping already saved under this rule, so
		// each source record can be routed to update or insert.
		Map<String, Long> existsMappingMap = getExistsMappingMap(converRule.getLong("id"));
		
		int totalCount = sourceDataCollection.size();
		
		SynDataUtil.updateTotalCount(log, totalCount, 0);
		
		int mapCount = 0;
		
		// With an empty source set nothing is disabled, so existing mappings keep their enable
		// flag. Otherwise only mappings that are re-matched or whose old target is still present
		// get enable set back to "1".
		if(totalCount > 0) {
			//如果任务中的数据大于0，那么就先把此规则所有的匹配关系设为无效，源端数据/目标数据已被删除的匹配关系因此保持无效
			setAllDataInvalid(converRule.getLong("id"));
		}
		
		// exec_count is saved to the log at most once per 5000 ms, so a large source set does not
		// save the log on every record.
		long lastUpdateCountTime = System.currentTimeMillis();
		
		int execCount = 0;
		
		progress.refresh(totalCount, execCount);
		
		for (DynamicObject sourceData : sourceDataCollection) {
			// Checked before each record, so a cancel stops the loop between records, and the
			// records already saved stay saved.
			SignalManager.checkCancelSignal();
			execCount ++;
			mapCount = handleEachSourceData(converRule, targetOidMap, targetNumberMap, targetNameMap, existsMappingMap,
					mapCount, sourceData);
			if(System.currentTimeMillis() - lastUpdateCountTime >= 5 * 1000) {
				SynDataUtil.updateExecCount(log, execCount);
				lastUpdateCountTime = System.currentTimeMillis();
			}
			
			progress.refresh(totalCount, execCount);
		}
		
		// Only set on the log object here; no save of the log happens in this method after the
		// loop.
		log.set("exec_count", execCount);

		// mapCount rises by at most one per source record. Example: 10 sources with 7 matched
		// gives the message that 3 records are unmatched.
		if (mapCount < totalCount) {
			
			String message = "源系统数据有" + totalCount + "条，没有匹配上的数据有" + (totalCount - mapCount) + "条，请到值映射数据界面手动匹配,值映射方案为:" + converRule.getString("name");
			
			logger.info(message);
			
			log.set("message", message);
			
		} else {
			
			String message = "成功匹配了" + totalCount + "条数据,值映射方案为:" + converRule.getString("name");
			
			logger.info(message);
			
			log.set("message", message);
			
		}

	}

	/**
	 * Loads the conversion rule by id and starts synchronization for the source schema and then
	 * the target schema, one after the other.
	 */
	public static void syncBaseData(Object selectedId) {

		DynamicObject converRule = BusinessDataServiceHelper.loadSingle(selectedId, "isc_value_conver_rule");

		/* ----------------------------------源系统参照数据同步----------------------------------- */

		startSynData(converRule.getLong("source_data_schema_id"));

		/* ----------------------------------目标系统参照数据同步----------------------------------- */

		startSynData(converRule.getLong("target_data_schema_id"));

	}

	/**
	 * Finds the base schema bound to this metadata schema, creating one if none exists, then hands
	 * its id and number to SynDataUtil, which validates it and submits the job.
	 */
	private static void startSynData(long dataSchemaId) {

		QFilter qFilter = new QFilter(FIELD_DATA_SCHEMA, "=", dataSchemaId);
		DynamicObject baseSchema = BusinessDataServiceHelper.loadSingle(ENTITY_ISC_BASE_SCHEMA, "id," + FIELD_NUMBER, new QFilter[] { qFilter });

		if (baseSchema == null) {
			baseSchema =createBaseSchemaIfNotExists(dataSchemaId);
		}

		SynDataUtil.startSynData(D.l(baseSchema.getPkValue()), baseSchema.getString(FIELD_NUMBER));
	}

	/**
	 * Loads only the id when a base schema exists, so the object returned in that case carries no
	 * other fields.
	 */
	public static DynamicObject createBaseSchemaIfNotExists(long data_schema_id) {
		QFilter qFilter = new QFilter(FIELD_DATA_SCHEMA, "=", data_schema_id);
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(ENTITY_ISC_BASE_SCHEMA, "id", new QFilter[] { qFilter });
		if(obj == null) {
			DynamicObject data_schema = BusinessDataServiceHelper.loadSingle(data_schema_id, "isc_metadata_schema");
			return createBaseSchema(data_schema);
		}
		return obj;
	}

	/**
	 * Derives a base schema from a metadata schema. Its data source is the schema's group, and its
	 * name is the group name and the schema name joined by "-".
	 */
	private static DynamicObject createBaseSchema(DynamicObject data_schema) {
		
		DynamicObject newObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_BASE_SCHEMA);

		newObject.set("data_schema", data_schema.get("id"));

		DynamicObject group = data_schema.getDynamicObject("group");

		newObject.set("data_source", group.getLong("id"));

		newObject.set(FIELD_NUMBER, data_schema.get(FIELD_NUMBER));

		newObject.set(FIELD_NAME, group.get(FIELD_NAME) + "-" + data_schema.get(FIELD_NAME));
		
		DynamicObjectCollection props = data_schema.getDynamicObjectCollection("prop_entryentity");

		int count = 0;
		// Only ENTITY schemas get number_field and name_field filled; other types leave them
		// unset. Example: props id, FNumber, FName set number_field to FNumber and name_field to
		// FName, and the loop stops after the second assignment.
		if ("ENTITY".equals(data_schema.getString("type"))) {
			for (DynamicObject prop : props) {
				String prop_name = prop.getString("prop_name");
				String number_field = newObject.getString("number_field");
				String name_field = newObject.getString("name_field");
				// Once number_field holds exactly "number" it is not replaced by a later matching
				// spelling; any other value can be overwritten. The same holds for name_field and
				// "name".
				if (existNumber(prop_name) && (number_field == null || !number_field.equals("number"))) {
					newObject.set("number_field", prop_name);
					count++;
				} else if (existName(prop_name) && (name_field == null || !name_field.equals("name"))) {
					newObject.set("name_field", prop_name);
					count++;
				}
				if (count == 2) {
					break;
				}
			}
		}

		newObject.set(FIELD_ENABLE, "1");
		newObject.set(FIELD_STATUS, "C");
		newObject.set(FIELD_CREATETIME, new Timestamp(System.currentTimeMillis()));
		newObject.set(FIELD_MODIFYTIME, new Timestamp(System.currentTimeMillis()));
		
		// Saved before returning, so the caller receives a persisted row whose primary key can be
		// read.
		SaveServiceHelper.save(new DynamicObject[] { newObject });
		
		return newObject;
	}

	/**
	 * Disables every mapping row of the rule with direct SQL on t_isc_mapping_data, skipping the
	 * entity layer. The connection is closed in finally even when the update throws.
	 */
	private static void setAllDataInvalid(long ruleId) {
		
		String sql = "update t_isc_mapping_data set fenable = ? where fmapping_rule = ? ";
		
		Connection cn = null;
		
		try {
			
			cn = TX.getConnection("ISCB", false);
			
			List<Object> values = Arrays.asList("0", ruleId);
			
			List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT);
			
			DbUtil.executeUpdate(cn, sql, values, types);
			
		} finally {
			DbUtil.close(cn, true);
		}
		
	}

	/**
	 * Entries whose oid, number or name is empty are left out of that index. With duplicate keys
	 * the later record replaces the earlier one.
	 */
	private static void initMap(DynamicObjectCollection targetDataCollection, Map<String, DynamicObject> targetOidMap,
			Map<String, DynamicObject> targetNumberMap, Map<String, DynamicObject> targetNameMap) {
		
		for (DynamicObject targetData : targetDataCollection) {

			String oid = targetData.getString("oid");

			String number = targetData.getString(FIELD_NUMBER);

			String name = targetData.getString(FIELD_NAME);

			if (StringUtils.isNotEmpty(oid)) {
				targetOidMap.put(oid, targetData);
			}
			if (StringUtils.isNotEmpty(number)) {
				targetNumberMap.put(number, targetData);
			}
			if (StringUtils.isNotEmpty(name)) {
				targetNameMap.put(name, targetData);
			}

		}
		
	}

	/**
	 * Routes a source record by its oid and returns mapCount, raised by one if the record ended up
	 * matched.
	 */
	private static int handleEachSourceData(DynamicObject converRule, Map<String, DynamicObject> targetOidMap,
			Map<String, DynamicObject> targetNumberMap, Map<String, DynamicObject> targetNameMap,
			Map<String, Long> existsMappingMap, int mapCount, DynamicObject sourceData) {
		
		String oid = sourceData.getString(FIELD_OID);

		if (existsMappingMap.containsKey(oid)) {

			mapCount = updateOldMapData(converRule, targetOidMap, targetNumberMap, targetNameMap, existsMappingMap, mapCount,
					sourceData, oid);
		} else {

			// 如果不存在映射数据，则新增
			mapCount = insertNewMapData(converRule, targetNumberMap, targetNameMap, mapCount, sourceData);
		}
		
		return mapCount;
	}

	/**
	 * Creates the mapping row for a source record that has none yet. source_name is passed through
	 * StringUtil.trim with a limit of 100.
	 */
	private static int insertNewMapData(DynamicObject converRule, Map<String, DynamicObject> targetNumberMap,
			Map<String, DynamicObject> targetNameMap, int mapCount, DynamicObject sourceData) {
		
		DynamicObject newMappingData = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_MAPPING_DATA);

		newMappingData.set("mapping_rule", converRule.getLong("id"));

		newMappingData.set("source_id", sourceData.get(FIELD_OID));

		newMappingData.set("source_number", sourceData.get(FIELD_NUMBER));

		newMappingData.set("source_name", StringUtil.trim(sourceData.get(FIELD_NAME), 100));

		// 尝试映射目标系统数据
		DynamicObject targetData = mapTargetData(targetNumberMap, targetNameMap, sourceData,converRule.getBoolean("isfuzzymatch"));

		if (targetData != null) {
			
			setTargetInfo(newMappingData, targetData);
			
			mapCount++;
		}

		// number is the 64-bit murmur hash of the rule id text followed by the source oid, so rule
		// 12 with oid "A7" hashes the UTF-8 bytes of "12A7".
		String s = D.s(converRule.getLong("id")) + sourceData.get(FIELD_OID);
		
		newMappingData.set(FIELD_NUMBER, Hash.mur64(s.getBytes(StandardCharsets.UTF_8)));

		newMappingData.set("createtime", new Timestamp(System.currentTimeMillis()));

		SaveServiceHelper.save(new DynamicObject[] { newMappingData });
		
		return mapCount;
	}

	/**
	 * Refreshes the source number and name on an existing mapping.
	 */
	private static int updateOldMapData(DynamicObject converRule, Map<String, DynamicObject> targetOidMap,
			Map<String, DynamicObject> targetNumberMap, Map<String, DynamicObject> targetNameMap,
			Map<String, Long> existsMappingMap, int mapCount, DynamicObject sourceData, String oid) {
		
		// 如果已存在映射数据，则修改源端的编码、名称
		Long exsitsId = existsMappingMap.get(oid);

		DynamicObject oldData = BusinessDataServiceHelper.loadSingle(exsitsId, ENTITY_ISC_MAPPING_DATA);

		oldData.set("source_number", sourceData.getString(FIELD_NUMBER));
		oldData.set("source_name", StringUtil.trim(sourceData.getString(FIELD_NAME), 100));
		//如果老数据中目标端匹配上了
		String target_id = oldData.getString("target_id");
		// A mapping that already has a target is not matched again. It is re-enabled only if that
		// target oid is still in the target data; otherwise it stays disabled after
		// setAllDataInvalid.
		if (StringUtils.isNotEmpty(target_id)) {
			
			//那么就直接判断是否还存在
			DynamicObject oldTargetData = targetOidMap.get(target_id);
			
			if (oldTargetData != null) {
				
				oldData.set("target_number", oldTargetData.getString(FIELD_NUMBER));
				
				oldData.set("target_name", StringUtil.trim(oldTargetData.getString(FIELD_NAME), 100));
				
				oldData.set(FIELD_ENABLE, "1");
				
				oldData.set(FIELD_MODIFYTIME, new Timestamp(System.currentTimeMillis()));
				
				mapCount++;
			}
			
		} else {
			//如果新增之前没有匹配上，那么再次尝试匹配
			DynamicObject targetData = mapTargetData(targetNumberMap, targetNameMap, sourceData,converRule.getBoolean("isfuzzymatch"));
			
			if (targetData != null) {
				
				setTargetInfo(oldData, targetData);
				
				mapCount++;
			}
		}

		// Saved with an explicit entity type looked up from the metadata cache.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ENTITY_ISC_MAPPING_DATA);
		
		SaveServiceHelper.save(dataEntityType, new DynamicObject[] { oldData });
		
		return mapCount;
	}

	/**
	 * If several rows share a source_id, the one read last wins.
	 */
	private static Map<String, Long> getExistsMappingMap(long id) {
		
		Map<String, Long> existsMappingMap = new HashMap<>();
		
		QFilter ruleFilter = new QFilter("mapping_rule", "=", id);

		DynamicObjectCollection sourceIdCollection = QueryServiceHelper.query(ENTITY_ISC_MAPPING_DATA, "id,source_id", new QFilter[] { ruleFilter });

		for (DynamicObject dynamicObject : sourceIdCollection) {
			existsMappingMap.put(dynamicObject.getString("source_id"), dynamicObject.getLong("id"));
		}
		
		return existsMappingMap;
	}

	/**
	 * Reads only id, oid, number and name of the basic data tied to this schema; other fields are
	 * not available to the matching code.
	 */
	private static DynamicObjectCollection getDataCollection(DynamicObject data_schema) {

		QFilter sourceFilter = new QFilter("dataschema", "=", data_schema.getLong("id"));

		return QueryServiceHelper.query("isc_basic_data", "id,oid,number,name", new QFilter[] { sourceFilter });

	}

	/**
	 * target_data holds the basic-data row id and target_id holds the oid. updateOldMapData later
	 * looks that oid up in the oid index to decide whether the target still exists.
	 */
	private static void setTargetInfo(DynamicObject newMappingData, DynamicObject targetData) {

		newMappingData.set("target_data", targetData.getString("id"));

		newMappingData.set("target_id", targetData.getString("oid"));

		newMappingData.set("target_number", targetData.getString(FIELD_NUMBER));

		newMappingData.set("target_name", StringUtil.trim(targetData.getString(FIELD_NAME), 100));
		
		newMappingData.set(FIELD_ENABLE, "1");

		newMappingData.set(FIELD_MODIFYTIME, new Timestamp(System.currentTimeMillis()));

	}
	
	/**
	 * 映射属性值：isfuzzymatch决定了是否模糊匹配
	 */

	private static DynamicObject mapTargetData(Map<String, DynamicObject> targetNumberMap,
			Map<String, DynamicObject> targetNameMap, DynamicObject sourceData, boolean isfuzzymatch) {
		
		// A null or unknown number misses, because initMap never stores empty keys. The exact-name
		// lookup works the same way.
		DynamicObject targetData = targetNumberMap.get(sourceData.getString(FIELD_NUMBER));

		if (targetData == null) {
			targetData = targetNameMap.get(sourceData.getString(FIELD_NAME));
		}
		
		//如果数据编码和数据名称都没有匹配上,那么再看下要不要模糊匹配
		if (targetData == null && isfuzzymatch && StringUtils.isNotEmpty(sourceData.getString(FIELD_NAME))) {
			//匹配名称，如果包含，那么匹配到了
			for (Map.Entry<String, DynamicObject> entry : targetNameMap.entrySet()) {
				String targetName = entry.getKey();
				String sourceName = sourceData.getString(FIELD_NAME);
				if (targetName.contains(sourceName) || sourceName.contains(targetName)) {
					targetData = entry.getValue();
					break;
				}
			}
		}

		return targetData;
	}
	
	/**
	 * 执行值映射,返回目标系统对应的值
	 * @param ruleId 值映射方案ID
	 * @param value 传入待转换的源系统值
	 */
	public static Object findMappingValue(long ruleId, String  value){
		
		// Loads the conversion rule by id and delegates to the overload that takes the rule
		// object.
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle(ruleId, "isc_value_conver_rule");
		
		return findMappingValue(value, cfg);
	}

	/**
	 * 执行值映射,返回目标系统对应的值
	 * @param value 传入待转换的源系统值
	 * @param cfg 值映射方案引用
	 */
	public static Object findMappingValue(String value, DynamicObject cfg) {
		
		// Both connections are released in finally, whether the rule build or the run succeeds or
		// throws.
		ConnectionWrapper src = null;
		ConnectionWrapper tar = null;
		try {
			src = getConnection(cfg , "source_data_source_id");
			tar = getConnection(cfg , "target_data_source_id");
			
			ValueConversionRule rule = ValueConversionRuleFactory.getRule(cfg, src, tar);
			
			return ValueConversionRuleFactory.run(null, rule, value);
			
		} finally {
			ConnectorUtil.close(src);
			ConnectorUtil.close(tar);
		}

	}

	/**
	 * 根据字段取得数据源连接
	 */
	private static ConnectionWrapper getConnection(DynamicObject cfg, String field) {
		
		// The named field holds an isc_data_source id; the connection is opened from that data
		// source's dblink_id.
		DynamicObject ds = BusinessDataServiceHelper.loadSingle( cfg.getLong(field) , "isc_data_source");
		
		return ConnectionManager.getConnection(ds.getLong("dblink_id"));
	}
}
