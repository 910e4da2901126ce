/*
 * Background task that exports records of one entity as a zip for a page. run looks up the
 * entity's metadata and converts the string keys to its primary key type. It then loads the full
 * objects and passes them with the page id to the asynchronous zip export.
 */
package kd.isc.iscb.platform.core.dts.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.self.RetrieveData;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.misc.Hash;

/**
 * 异步导出指定实体的数据
 */
public class ExportTask implements Task {
	private String[] pkIds;
	private String pageId;
	private String entity;

	public ExportTask(String[] pkIds, String pageId, String entity) {
		this.pkIds = pkIds;
		this.pageId = pageId;
		this.entity = entity;
	}
	@Override
	public String getId() {
		// The id hashes the entity name, the key count and the current time in milliseconds. The
		// keys themselves are not part of it, so two tasks for different keys of the same size
		// differ only by time, and repeated calls on one task feed different inputs to the hash.
		return Hash.mur32(entity+"\n"+pkIds.length+"\n"+System.currentTimeMillis());
		
	}

	@Override
	public void run() {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		// The string keys are converted through the primary key field first, so the load receives
		// values of the key's declared type and not raw strings.
		Object[] values = (Object[]) RetrieveData.cast(entityType, entityType.getPrimaryKey().getName(), pkIds);
		DynamicObject[] dObjects = BusinessDataServiceHelper.load(values, entityType);
		ExportAndImportFormUtil.asyncExportZip(pageId, dObjects);		
	}

}
