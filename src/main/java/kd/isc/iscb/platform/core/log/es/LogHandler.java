/*
 * Turns an entity's DynamicObject into a record of the "isc_es_log_item" log entity, saves such
 * records through LogORM, and rebuilds the object from a stored record by id. The setters
 * configure a handler first: metaNumber, sortTimeField, keyWordFields and the optional stateField.
 * convertToLogRecord is the shared step: save stores one converted record, and
 * migrateDynamicObjToEs loads many by id and stores them in batches capped by JSON length.
 * revertToLogObj decodes the saved JSON back into an object of the recorded entity type, and tags
 * its name or number while RecordDependencySwith is open on the current thread.
 */
package kd.isc.iscb.platform.core.log.es;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.logorm.LogORM;
import kd.bos.logorm.impl.LogORMStandardImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class LogHandler {
	public static final String ISC_LOG_PROXY = "isc_es_log_item";
	public static final String TIME = "opdate";
	public static final String KEYWORDS = "keywords";
	public static final String BILLID = "billid";
	public static final String BILLTYPE = "billtype";
	public static final String ID = "id";
	public static final String BILLDATA_TAG = "billdata_tag";
	public static final String BILLSTATE = "billstate";
	public static final String REVERTSTATE = "revertstate";
	
	/**
	 * Entity whose records migrateDynamicObjToEs loads by primary key.
	 */
	private String metaNumber;
	private String tableName;//数据库表名
	/**
	 * Property of the source object whose value is copied into the record's opdate field.
	 */
	private String sortTimeField;//用作排序的时间字段
	/**
	 * Must be set before any conversion, because generateKeyWords iterates it without a null
	 * check; its order is the order of segments in the keyword string.
	 */
	private List<String> keyWordFields;
	private boolean isBaseData;
	private List<String> dependMetas;
	/**
	 * Optional; when null, convertToLogRecord leaves billstate unset.
	 */
	private String stateField;
	
	public List<String> getKeyWordFields() {
		return keyWordFields;
	}


	public void setKeyWordFields(List<String> keyWordFields) {
		this.keyWordFields = keyWordFields;
	}


	public void setMetaNumber(String metaNumber) {
		this.metaNumber = metaNumber;
	}


	public void setTableName(String tableName) {
		this.tableName = tableName;
	}


	public void setSortTimeField(String sortTimeField) {
		this.sortTimeField = sortTimeField;
	}
    
	public String getMetaNumber() {
		return metaNumber;
	}


	public String getTableName() {
		return tableName;
	}


	public String getSortTimeField() {
		return sortTimeField;
	}
	

	public boolean isBaseData() {
		return isBaseData;
	}


	public void setBaseData(boolean isBaseData) {
		this.isBaseData = isBaseData;
	}


    public List<String> getDependMetas() {
		return dependMetas;
	}


	public void setDependMetas(List<String> dependMetas) {
		this.dependMetas = dependMetas;
	}


	public String getStateField() {
		return stateField;
	}


	public void setStateField(String stateField) {
		this.stateField = stateField;
	}


	/**
	 * The source id goes into both id and billid, so a record is keyed by the source object's own
	 * id. billtype keeps the entity name that revertToLogObj needs to decode billdata_tag, and
	 * revertstate always starts as "F".
	 */
	public DynamicObject convertToLogRecord(DynamicObject log){
        DynamicObject logProxy = BusinessDataServiceHelper.newDynamicObject(ISC_LOG_PROXY);
        logProxy.set(ID, log.get(ID));
        logProxy.set(TIME, log.get(getSortTimeField()));
        
        logProxy.set(KEYWORDS, generateKeyWords(log));
        
        logProxy.set(BILLID, log.get(ID));
        logProxy.set(BILLTYPE, log.getDataEntityType().getName());
        logProxy.set(BILLDATA_TAG, EsDynamicLogObjectUtil.objectToJson(log));
        logProxy.set(REVERTSTATE, "F");
		setStateField(log, logProxy);
		return logProxy;
    }


	/**
	 * Only a combo property yields a state: the stored value is turned into its item title. Any
	 * other property type, or a missing property, leaves billstate unset.
	 */
	private void setStateField(DynamicObject log, DynamicObject logProxy) {
		if(getStateField()!=null) {
			IDataEntityProperty stateProp = log.getDataEntityType().getProperties().get(getStateField());
			if(stateProp instanceof ComboProp) {
				String comboTitle = ((ComboProp)stateProp).getItemByName(log.getString(getStateField()));
				logProxy.set(BILLSTATE, comboTitle);
			}
		}
	}
    
    /**
     * Reads id, billtype, revertstate and billdata_tag for the given id. Anything other than
     * exactly one returned record raises IscBizException carrying the id.
     */
    public DynamicObject revertToLogObj(long id) {
    	QFilter qFilter = new QFilter(ID, "=", id);
    	DynamicObjectCollection logRecords = LogORM.create().query(LogHandler.ISC_LOG_PROXY, LogHandler.ID + ',' + LogHandler.BILLTYPE + ',' + LogHandler.REVERTSTATE + ',' + LogHandler.BILLDATA_TAG, new QFilter[]{qFilter}, 1, 0);
    	
    	if(logRecords.size() == 1) {
    		DynamicObject logRecord = logRecords.get(0);
    		String logDataTag = logRecord.getString(LogHandler.BILLDATA_TAG);
    		String entity = logRecord.getString(LogHandler.BILLTYPE);
    		DynamicObject object = EsDynamicLogObjectUtil.jsonToObject(entity, logDataTag);
			// While recording is switched on for this thread, the rebuilt object is tagged so it
			// can be told apart from live data.
			if(RecordDependencySwith.needRecord()) {
    			return postHandle(object);
    		}
    		return object;
    	}else {
    		throw new IscBizException("es中已找不到id为[" + id + "]的日志记录");
    	}
    }
    
    /**
     * Prefixes a fixed tag to name if the entity has that property, otherwise to number; at most
     * one of the two is changed.
     */
    private DynamicObject postHandle(DynamicObject obj) {
    	DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
        if(properties.containsKey("name")) {
        	obj.set("name", "【ES还原】" + obj.getString("name"));
        }else if(properties.containsKey("number")) {
        	obj.set("number", "【ES】" + obj.getString("number"));
        }
        return obj;
    }
    
    /**
     * @param log
     * 把源表的DynamicObj保存到es中，不需要做其他的处理
     */
    public void save(DynamicObject log){
    	// Wraps the single record in a list because the save call takes a list.
    	List<DynamicObject> list = new ArrayList<>(1);
    	list.add(convertToLogRecord(log));
    	((LogORMStandardImpl)LogORM.create()).save(list);
    }
    
    /**
     * @param ids
     * 将源表的实体迁移到es中
     */
    public void migrateDynamicObjToEs(List<Object> ids){
    	Object[] pks = ids.toArray(new Object[0]);
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(metaNumber);
		// All ids are loaded in one call using the metadata of metaNumber.
		DynamicObject[] logs = BusinessDataServiceHelper.load(pks, dataEntityType);
		//每次最多存储的数据限制
		List<DynamicObject> list = new ArrayList<>(logs.length);
		// Sums the character lengths of each record's JSON. Once the sum reaches
		// EsLogUtil.getMaxEsBatchSize(), the batch is saved and counting restarts. With a limit of
		// 1000 and lengths 400 and 700, both records are saved together at 1100, so a batch can
		// overshoot by its last record.
		long dataSize = 0;
		for(DynamicObject log : logs) {
    		DynamicObject e = convertToLogRecord(log);
    		int length = e.getString(BILLDATA_TAG).length();
    		dataSize += length;
    		list.add(e);
    		if (dataSize >= EsLogUtil.getMaxEsBatchSize()) {
				((LogORMStandardImpl)LogORM.create()).save(list);
    			list = new ArrayList<>(logs.length);
    			dataSize = 0;
    		}
    	}
    	// Saves the remainder that stayed below the limit; if no records were loaded, nothing is
    	// saved.
    	if(list.size() > 0) {
			((LogORMStandardImpl)LogORM.create()).save(list);
    	}
    }

	/**
	 * @param log
	 * 根据关键字在日志中搜索实体时特别的创建，可忽略
	 */
	private String generateKeyWords(DynamicObject log) {
		StringBuilder sb = new StringBuilder();
		IDataEntityType dataEntityType = log.getDataEntityType();
		DataEntityPropertyCollection props = dataEntityType.getProperties();
		// Every field adds a comma-separated segment, even when that segment comes out empty.
		for(int i = 0; i < keyWordFields.size(); i++) {
			if(i > 0) {
				sb.append(',');
			}
			String propertyName = keyWordFields.get(i);
			IDataEntityProperty prop = props.get(propertyName);
			Object value = log.get(propertyName);
			// A loaded reference contributes its number and name joined without a separator.
			if(value instanceof DynamicObject) {
				DynamicObject f7 = (DynamicObject)value;
				sb.append(f7.getString("number"));
				sb.append(f7.getString("name"));
			}else if(value instanceof OrmLocaleValue) {
				sb.append(((OrmLocaleValue) value).getLocaleValue_zh_CN());
			}else if(value instanceof Number){
				long id = D.l(value);
				if(id > 0) {
					appendKeyWordIfPropTypeIsF7(sb, log, prop, id);
				}
			}else{
				sb.append(D.s(value));
			}
		}
		// Keeps at most the first 256 characters.
		if(sb.length() > 256) {
			return sb.substring(0, 256);
		}
		return sb.toString();
	}
	
	/**
	 * Finds the referenced entity's name. For an item-class property it is read from the type
	 * property on the same object, checked first so that this takes precedence. For a basedata
	 * property it is the declared base entity. Other property types append nothing. Only number
	 * and name are loaded, from cache.
	 */
	private void appendKeyWordIfPropTypeIsF7(StringBuilder sb, DynamicObject log, IDataEntityProperty prop, long id) {
		String metaNumber = null;
		if(prop instanceof ItemClassProp) {
			String typePropName = ((ItemClassProp) prop).getTypePropName();
			metaNumber = log.getString(typePropName);
		}else if(prop instanceof BasedataProp) {
			metaNumber = ((BasedataProp) prop).getBaseEntityId();
		}
		if(metaNumber != null) {
			DynamicObject f7 = BusinessDataServiceHelper.loadSingleFromCache(id, metaNumber, "number,name");
			sb.append(f7.getString("number"));
			sb.append(f7.getString("name"));
		}
	}
}
