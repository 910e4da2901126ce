/*
 * Loads the full configuration chain for a migration job in a fixed order: job, trigger, file
 * schema, metadata, primary key. Each step reads its key from the record loaded before it. The
 * trigger and file schema forms come from the direction, so an import schema cannot load export
 * records. Subclasses get all five as protected fields.
 */
package kd.isc.iscb.platform.core.dc.f;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;

public abstract class  DataFileSchema{
	protected DynamicObject meta;
	protected String pK;
	protected DynamicObject trigger;
	protected DynamicObject fileschema;
	protected DynamicObject job;

	public DataFileSchema(DynamicObject job, DataFileAction action) {
		this.job = job;
		init(job.get("trigger_id"), action);
	}
	
	/**
	 * The order cannot change: the trigger supplies file_schema_id, and the schema supplies obj_id
	 * for the metadata lookup and primary key.
	 */
	private void init(Object triggerId, DataFileAction action) {
		trigger = BusinessDataServiceHelper.loadSingle(triggerId, action.getTriggerFormId());
		fileschema = BusinessDataServiceHelper.loadSingle(trigger.get("file_schema_id"), action.getFormId());
		long id = fileschema.getLong("obj_id");
		meta = MetaDataSchema.get(id);
		pK = DataFileUtils.getPrimaryKey(meta);
	}
	
	public DynamicObject getTrigger(){
		return this.trigger;
	}
	
	public DynamicObject getFileschema(){
		return this.fileschema;
	}
}
