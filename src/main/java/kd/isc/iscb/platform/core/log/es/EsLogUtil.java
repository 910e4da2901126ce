/*
 * Routes log entities to their ES log handlers and decides from configuration whether ES is used.
 * The static block loads handlers from the /iscb/loginfos.json resource into a map keyed by meta
 * number, wrapping the process-instance handler in ProcInstHandler. Save, migrate, dependency and
 * revert calls all look up that map. Restoring a log turns on dependency recording, rebuilds the
 * main object through its handler, then saves the recorded dependencies and the main object in one
 * new transaction and marks each log item as reverted.
 */
package kd.isc.iscb.platform.core.log.es;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.logorm.datasource.dc.MCApi;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class EsLogUtil {
	
	private static Log logger = LogFactory.getLog(EsLogUtil.class);
	
	private static final String ISC_SF_PROC_INST = "isc_sf_proc_inst"; 
	
	/**
	 * Filled once in the static block and only read afterwards; an entity missing from it cannot
	 * be saved, migrated or reverted through ES.
	 */
	private static final Map<String, LogHandler> metaToLogHandlerMap;
	
	/**
	 * Read from the max_es_batch_size system property; a missing property gives the default, and
	 * an unparseable value or a value of zero or less falls back to 100000000.
	 */
	private static long MAX_ES_BATCH_SIZE;
	
	static {
		 metaToLogHandlerMap = new HashMap<String, LogHandler>();
		 
		try (InputStream in = EsLogUtil.class.getResourceAsStream("/iscb/loginfos.json")){
			String jsonStr = NetUtil.readText(in);
			List<LogHandler> logHandlers = JSON.parseObject(jsonStr, new TypeReference<List<LogHandler>>() {});
			for(LogHandler logHandler:logHandlers) {
				metaToLogHandlerMap.put(logHandler.getMetaNumber(), logHandler);
			}
			//流程日志需要特殊处理下再放入map
			metaToLogHandlerMap.put(ISC_SF_PROC_INST, new ProcInstHandler(metaToLogHandlerMap.get(ISC_SF_PROC_INST)));
		 }catch(Exception e){
			// A failure here is only logged, so the map may be empty or partial, and later lookups
			// then throw UnsupportedOperationException.
			logger.warn("解析日志信息JSON文件出错", e);
		 }
		
		try {
			MAX_ES_BATCH_SIZE = D.l(System.getProperty("max_es_batch_size","100000000"));
			if(MAX_ES_BATCH_SIZE<=0) {
				MAX_ES_BATCH_SIZE = 100000000L;
			}
		} catch (Throwable e) {
			logger.error("初始化ES日志分批大小异常："+e);
			MAX_ES_BATCH_SIZE = 100000000L;
		}
	}
	
	public static long getMaxEsBatchSize() {
		return MAX_ES_BATCH_SIZE;
	}

	/**
	 * 保存日志至ES
	 * @param log
	 */
	public static void saveLogToEs(DynamicObject log) {
		String entityName = log.getDataEntityType().getName();
		LogHandler logHandler = getHandlerByEntity(entityName);
		logHandler.save(log);
	}
	
	public static void migrateDynamicObjToEs(String entityName,List<Object> ids) {
		LogHandler logHandler = getHandlerByEntity(entityName);
		logHandler.migrateDynamicObjToEs(ids);
	}
	
	/**
	 * 根据单据类型获取LogHandler
	 */
	public static LogHandler getHandlerByEntity(String entity) {
		LogHandler logHandler = metaToLogHandlerMap.get(entity);
		if(logHandler == null) {
			throw new UnsupportedOperationException("不支持ES存取的单据类型："+entity);
		}
		return logHandler;
	}
	
	/**
	 * 判断单据是否存在依赖
	 * @param srcMeta
	 * @param tarMeta
	 */
	public static boolean hasDependency(String srcMeta,String tarMeta) {
		// Dependencies come from the dependMetas list loaded for srcMeta; an unknown source entity
		// or an empty list means no dependency.
		LogHandler logHandler = metaToLogHandlerMap.get(srcMeta);
		if(logHandler!=null) {
			List<String> dependMetas = logHandler.getDependMetas();
			if(!CollectionUtils.isEmpty(dependMetas)) {
				return dependMetas.contains(tarMeta);
			}
			return false;
		}
		return false;
	}
	
	/**
	 * 判断是否配置使用ES
	 * @return
	 */
	public static boolean isElasticEnabled() {
		// mc开通了es，并且集成云配置了es才用es
		boolean isMCEsEnabled = isMCEsEnabled();
		boolean isIscEsEnabled = isIscEsLogEnabled();
		logger.info("MC es配置开关：" + isMCEsEnabled + "，集成云es配置开关：" + isIscEsEnabled);
		// Both switches must be on; each call queries MC and the app parameter again and logs
		// both.
		return isMCEsEnabled && isIscEsEnabled;
	}

	public static boolean shouldSaveLogToEs() {
		// Requires a tenant-specific system property named with the tenant id followed by
		// _saveLogToEs, plus the MC switch; unlike isElasticEnabled, it does not consult the
		// enable_isc_es parameter.
		return D.x(System.getProperty(RequestContext.get().getTenantId() + "_saveLogToEs")) && EsLogUtil.isMCEsEnabled();
	}

	public static boolean isMCEsEnabled() {
		RequestContext ctx = RequestContext.get();
		boolean isMCEsEnabled = MCApi.create().enableElastic(ctx.getTenantId(), ctx.getAccountId());
		logger.info("MC es配置开关：" + isMCEsEnabled);
		return isMCEsEnabled;
	}
	
	private static boolean isIscEsLogEnabled() {
		try {
			Object enableIscEs = AppParameterServiceHelper.getParameterFromCache("enable_isc_es");
			logger.info("get 'enable_isc_es' parameter,return " + enableIscEs);
			// Only the exact string true enables it; other values, null or a lookup failure give
			// false.
			return "true".equals(enableIscEs);
		} catch (Exception e) {
			logger.warn("failed to get 'enable_isc_es' parameter.", e);
			return false;
		}
	}
	
	public static int getDbLogMaxExistedDays() {
		try {
			int maxEsExistDays = D.i(AppParameterServiceHelper.getParameterFromCache("max_db_exist_days"));
			// Clamps to 1..7: for example 3 stays 3, while 0, -1 or 10 all become 7; a failing
			// lookup also gives 7.
			if (maxEsExistDays <= 0||maxEsExistDays>7) {
				maxEsExistDays = 7;
			}
			return maxEsExistDays;
		} catch (Exception e) {
			logger.warn("failed to get 'getDbLogMaxExistedDays' parameter.", e);
			return 7;
		}
	}
	
	public static DynamicObject queryIDAndType(Object pkValue) {
		QFilter qFilter = new QFilter("id", "=",pkValue);
		DynamicObjectCollection collection = LogORM.create().query("isc_es_log_item", "billid,billtype", 
				new QFilter[]{qFilter}, 1, 0);
		// Throws rather than returning null when no log item has this id.
		if(collection.size()>0) {
			return collection.get(0);
		}else {
			throw new IscBizException("es中找不到id为["+pkValue+"]的日志记录");
		}
	}
	
	public static void revertObjAndSave(String billType, long billId) {
		LogHandler logHandler = getHandlerByEntity(billType);
		try {
			// Recording must be open before the handler rebuilds the object, so base-data setters
			// created during the rebuild restore missing references from ES and collect them. The
			// finally block closes recording even when the restore fails.
			RecordDependencySwith.openRecordDependObjs();
			innerRevert(billId, logHandler);
		} finally {
			RecordDependencySwith.closeRecordDependObjs();
		}
	}
	
	private static void innerRevert(long billId, LogHandler logHandler) {
		DynamicObject mainObj = logHandler.revertToLogObj(billId);
		LinkedList<DynamicObject> list = RecordDependencySwith.getDependObjs();
        
        // mainObj放在还原集合末尾
        list.addLast(mainObj);
        
        // A new transaction holds every save and revert-state update, so a failure rolls all of
        // them back together instead of leaving only some dependencies restored.
        TXHandle handler = TX.requiresNew();
		try {
			while(list.size()>0) {
				DynamicObject obj = list.removeFirst();
				ConnectorUtil.save(obj);
				// The saved object's id is used as the log item id to mark as restored; a missing
				// item throws and rolls back the whole restore.
				updateRevertState(obj.getLong("id"));
			}
			handler.commit();
		}catch(Throwable e) {
			handler.markRollback();
			String message = "还原es日志出错，原因是：" + StringUtil.getCascadeMessage(e);
			throw new IscBizException(message, e);
		}finally {
			handler.close();
		}
	}
	
	public static DynamicObject revertObj(String billType, long billId) {
		LogHandler logHandler = getHandlerByEntity(billType);
		try {
			// Only rebuilds the object: nothing is saved and no revert state changes here. Errors
			// are wrapped with the entity name and id.
			return logHandler.revertToLogObj(billId);
		} catch (Throwable e) {
			throw new IscBizException("还原ES中id为["+billId+"]的"+EntityMetadataCache.getDataEntityType(billType).getName()
					+"出错,原因是："+StringUtil.getCascadeMessage(e), e); 
		}
	}

	public static void updateRevertState(long billId) {
		QFilter qFilter = new QFilter("id", "=",billId);
		DynamicObjectCollection collection = LogORM.create().query("isc_es_log_item", "id,billtype,opdate,revertstate", 
				new QFilter[]{qFilter}, 1, 0);
		if(collection.size()>0) {
			DynamicObject object = collection.get(0);
			// S marks the log item as restored.
			object.set("revertstate", "S");
			LogORM.create().update(collection);
		}else {
			throw new IscBizException("es中找不到id为["+billId+"]的日志记录");
		}
	}
}
