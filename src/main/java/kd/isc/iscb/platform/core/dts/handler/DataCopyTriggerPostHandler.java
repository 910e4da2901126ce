/*
 * Prepares a data copy trigger before save. Run counters are reset, and enable is forced off
 * except for event triggers that already exist in the database. The category is then reconciled.
 * If the import has no category, the stored one is used. If it names a different category than the
 * stored one, the linked data copy is moved to that category, saved and its result checked.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;

public class DataCopyTriggerPostHandler implements PostHandler{

	private static final String SCHEMA_CATEGORY = "schema_category";

	@Override
	public void handle(DynamicObject o) {
        // Clears total_count and trigged_time so the trigger is saved with no run history.
        o.set("total_count", 0);
        o.set("trigged_time",null);

        // 防止保存事件触发器后，其被设置为启用
        // 触发器的“启用”属性，由具体功能单独控制，如定时、MQ、事件、数据复制消息等
        if ("event".equals(o.getString("trigger_type"))) {
            //  新建时设置为停用
            if (!o.getDataEntityState().getFromDatabase()) {
                o.set("enable", 0);
            }
        } else {
            o.set("enable", 0);
        }
        setCategory(o);
    }

	/**
	 * Only entity types that declare schema_category take part. A blank imported name is replaced
	 * by the stored name, which is null for a new trigger.
	 */
	private static void setCategory(final DynamicObject o) {
		if (null != o.getDataEntityType().getProperties().get(SCHEMA_CATEGORY)) {
			String importCategoryName = o.getString(SCHEMA_CATEGORY);
			if(D.s(importCategoryName) == null){
				o.set(SCHEMA_CATEGORY, getSchemaCategory(o));
			}else{
				setSchemaCategory(o, importCategoryName);
			}
		}
	}

	/**
	 * Returns without saving when the trigger is new, when the names match ignoring case, or when
	 * no isc_schema_category has the imported name. For example, stored "Sales" and imported
	 * "sales" saves nothing.
	 */
	private static void setSchemaCategory(final DynamicObject o, String importCategoryName) {
		String schemaCategory = getSchemaCategory(o);
		if(null == schemaCategory){
			return;
		}
		if (importCategoryName.equalsIgnoreCase(schemaCategory)) {
			return;
		}
		QFilter qFilter = new QFilter("name", "=", importCategoryName);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_schema_category", "id", new QFilter[]{qFilter});
		if(null == dynamicObject){
			return;
		}
		long id = dynamicObject.getLong("id");
		// The category id is written to the linked isc_data_copy rather than to the trigger, and
		// is saved with the import operation options.
		DynamicObject data_copy = BusinessDataServiceHelper.loadSingle(o.getLong("data_copy_id"), "isc_data_copy");
		data_copy.set("schema_category_id", id);
		OperationResult operationResult = OperationServiceHelper.executeOperate(
				"save", "isc_data_copy", new DynamicObject[] { data_copy },
				ImportDynamicObject.getOption());
		CommonUtil.check(operationResult);
	}

	/**
	 * Returns the category stored under this trigger's id, or null when no record with that id
	 * exists yet.
	 */
	private static String getSchemaCategory(final DynamicObject o) {
		final long id = o.getLong("id");
		String name = o.getDynamicObjectType().getName();
		if (QueryServiceHelper.exists(name, id)) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, name);
			return dynamicObject.getString(SCHEMA_CATEGORY);
		}
		return null;
	}
}
