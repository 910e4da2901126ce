/*
 * Maps a base-data reference field of a log entity between its stored id and the referenced
 * object. When restoring, an id that no longer exists in the database is rebuilt from ES if the
 * owning entity declares a dependency on the referenced entity, and the rebuilt object is recorded
 * through RecordDependencySwith so it gets saved. In preview, such lookups fail quietly and leave
 * the field null.
 */
package kd.isc.iscb.platform.core.log.es;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class LogBasedataPropSetter implements Setter {
	
	private static Log logger = LogFactory.getLog(LogBasedataPropSetter.class);
	
	private BasedataProp baseData;
	
	private String entity;
	
	/**
	 * Fixed at construction from RecordDependencySwith.needRecord, so a setter built while
	 * recording is closed behaves as preview for its whole life.
	 */
	private boolean isForPreView;

	public LogBasedataPropSetter(String baseDataType, BasedataProp property) {
		this.baseData = property;
		// An explicit base-data type overrides the property's own base entity.
		if(baseDataType == null) {
			this.entity = baseData.getBaseEntityId();
		} else {
			this.entity = baseDataType;			
		}
		if(this.entity==null) {
			throw new IscBizException("获取字段 " + baseData.getName() + "所关联的实体失败，请检查字段是否合法。");
		}
		this.isForPreView = !RecordDependencySwith.needRecord();
	}
	
	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		if(value == null) {
			object.set(property, null);
		} else {
			if(value instanceof String || value instanceof Number) {
				setSingleRef(object, property, value);
			} else {
				throw new IllegalArgumentException("日志基础资料属性"+property+"赋值类型不合法，实际类型："+value.getClass().getSimpleName());
			}
		}
	}
	
	private void setSingleRef(DynamicObject object, String property, Object id) {
		if(D.s(id) == null) {
			object.set(property, null);
		} else if(id instanceof Number && Long.valueOf(0L).equals(id)) {
			object.set(property, null);
		} else {
			try {
				DynamicObject obj = getDynamicObject(object, id);
				object.set(property, obj);
			} catch (Throwable e) {
				// In restore mode any lookup failure propagates; in preview the field is left
				// empty.
				if(!isForPreView) {
					throw e;
				}else {
					logger.info("预览ES日志，找不到F7时不外抛异常：", e);
					object.set(property, null);
				}
			}
		}
	}

	private DynamicObject getDynamicObject(DynamicObject object, Object id) {
		DynamicObject obj = null;
		// Checks the database first and falls back to ES only when the id is absent there.
		if(!QueryServiceHelper.exists(entity, id)) { //若表内没查到
			obj = queryFromEsIfNeeded(object,id);
		}else {
			obj = BusinessDataServiceHelper.loadSingle(id, entity);
		}
		return obj;
	}

	private DynamicObject queryFromEsIfNeeded(DynamicObject object, Object id) {
		DynamicObject obj = null; 
		String metaName = object.getDataEntityType().getName();
		if(EsLogUtil.hasDependency(metaName, entity)) {
			// In preview this returns null, so the field ends up empty without touching ES.
			if(!isForPreView) { //只在还原操作时才有依赖单据集合恢复的操作
				obj = EsLogUtil.revertObj(entity, D.l(id));
				//只有去es还原时才记录依赖关系
			    RecordDependencySwith.recordDependObjIfNeeded(obj);
			}
		} else {
			throw new IscBizException("苍穹【" + baseData.getDisplayName() + "（"
				          + entity + "）】中不存在ID为（" + id + "）"
					      + "的数据，请检查数据是否有误或数据已经被删除。");
		}
		return obj;
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		Object val = obj.get(property);
		if (val == null) {
			map.put(property, null);
		}else if(val instanceof DynamicObject) {
		    DynamicObject simpleObj = (DynamicObject)val;
			map.put(property,simpleObj.getPkValue());
		}else if(val instanceof Long) {
		    map.put(property, Long.valueOf(0L).equals(val)?null:val);
		}else if(val instanceof String) {
			map.put(property, D.s(val));
		}
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		throw new UnsupportedOperationException("日志基础资料属性设置类不支持setSchema方法");
	}





}
