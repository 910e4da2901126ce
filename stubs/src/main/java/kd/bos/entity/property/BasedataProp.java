// Stand-in for the host platform's API (kd.bos): a reference x to another entity: column fx holds the id (readable as x_id); x reads the referenced entity (loaded on demand).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends DynamicProperty {
	protected final String baseEntityId;
	private final DynamicProperty refIdProp;

	public BasedataProp(String name, String column, String baseEntityId, DynamicProperty refIdProp) {
		super(name, column, DynamicObject.class);
		this.baseEntityId = baseEntityId;
		this.refIdProp = refIdProp;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public BasedataEntityType getComplexType() {
		return (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseEntityId);
	}

	public BasedataEntityType getDynamicComplexPropertyType() {
		return getComplexType();
	}

	/** The id property (x_id) kept beside the reference. */
	public DynamicProperty getRefIdProp() {
		return refIdProp;
	}

	public String getRefIdPropName() {
		return refIdProp.getName();
	}

	/** SQL type of the id column. */
	public String getColumnType() {
		return ((FieldProp) refIdProp).getColumnType();
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}

	/** The entity the reference points to, for a stored id. */
	protected String refEntity(DynamicObject obj) {
		return baseEntityId;
	}

	@Override
	public Object getValue(DynamicObject obj) {
		Object id = obj.getDataStorage().get(refIdProp.getName());
		if (id == null || "".equals(id) || Long.valueOf(0L).equals(id)) {
			return null;
		}
		Object ref = obj.getDataStorage().get(name);
		if (ref instanceof DynamicObject && id.equals(((DynamicObject) ref).getPkValue())) {
			return ref;
		}
		String entity = refEntity(obj);
		ref = entity == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, entity);
		obj.getDataStorage().put(name, ref);
		return ref;
	}

	@Override
	public void setValue(DynamicObject obj, Object value) {
		if (value instanceof DynamicObject) {
			obj.getDataStorage().put(name, value);
			value = ((DynamicObject) value).getPkValue();
		} else {
			obj.getDataStorage().remove(name);
		}
		refIdProp.setValue(obj, value);
	}
}
