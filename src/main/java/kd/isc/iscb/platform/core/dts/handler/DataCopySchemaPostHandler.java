/*
 * Prepares a data copy schema before save, and only for entity types that declare a
 * schema_category property. When the category id is 0 and a record with this id already exists,
 * the stored category id is put in. Function entry rows that name a custom function but lack a
 * resource category are then filled in.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;

public class DataCopySchemaPostHandler implements PostHandler {
	
	
	@Override
	public void handle(DynamicObject o) {
		if (null != o.getDataEntityType().getProperties().get("schema_category")) {
			long cateGoryId = o.getLong("schema_category_id");
			if (cateGoryId == 0) {
				if (QueryServiceHelper.exists(o.getDynamicObjectType().getName(), o.getLong("id"))) {
					//数据已存在数据库，取数据库中的分类，避免使用导入的分类
					o.set("schema_category_id", getSchemaCategory(o));
				}

			}
			resetResEntries(o);
		}
	}

	/**
	 * Rows with custom_function_id 0, or with a res_category already set, are left alone. Other
	 * rows get res_category isc_custom_function and the function record loaded by that id.
	 */
	private void resetResEntries(DynamicObject o) {
		DynamicObjectCollection resEntries = o.getDynamicObjectCollection("function_entryentity");
		if (resEntries != null) {
			for (DynamicObject resEntry : resEntries) {
				long resId = D.l(resEntry.get("custom_function_id"));
				String resType = D.s(resEntry.get("res_category"));
				if (resId != 0 && resType == null) {
					resEntry.set("res_category", "isc_custom_function");
					DynamicObject resObj = BusinessDataServiceHelper.loadSingle(resId, "isc_custom_function");
					resEntry.set("custom_function", resObj);
				}
			}
		}
	}

	/**
	 * Reloads the stored record and returns its category id, or 0 when it has none. It is only
	 * called after an existence check, because loadSingle runs unconditionally here.
	 */
	private static long getSchemaCategory(final DynamicObject o) {
		final long id = o.getLong("id");
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, o
				.getDynamicObjectType().getName());
		DynamicObject schema_category = dynamicObject.getDynamicObject("schema_category");
		return schema_category == null ? 0 : schema_category.getLong("id");
	}
}
