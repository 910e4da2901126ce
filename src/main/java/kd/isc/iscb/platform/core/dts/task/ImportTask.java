/*
 * Background task that imports schema files from the given URLs into one entity for a page,
 * delegating all work to ImportDynamicObject.asyncImportSchemas.
 */
package kd.isc.iscb.platform.core.dts.task;

import java.util.Arrays;

import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.misc.Hash;

/**
 * 异步导入指定实体的数据
 */
public class ImportTask implements Task {
	private String pageId;
	private String[] urls;
	private String entity;

	public ImportTask(String pageId, String[] urls, String entity) {
		this.pageId = pageId;
		this.urls = urls;
		this.entity = entity;
	}

	@Override
	public String getId() {
		// As in the export task, the id hashes the entity, the URL count and the current time, not
		// the URLs themselves.
		return Hash.mur32(entity+"\n"+urls.length+"\n"+System.currentTimeMillis());
	}

	@Override
	public void run() {
		ImportDynamicObject.asyncImportSchemas(pageId, Arrays.asList(this.urls), entity);
	}

}
