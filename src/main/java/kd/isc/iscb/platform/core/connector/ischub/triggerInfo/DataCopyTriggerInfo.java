/*
 * Singleton TriggerInfo for data-copy triggers, registered under the abstract code D.
 */
package kd.isc.iscb.platform.core.connector.ischub.triggerInfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataCopyTriggerInfo implements TriggerInfo {

   private DataCopyTriggerInfo() {
   }

   public static final DataCopyTriggerInfo INST = new DataCopyTriggerInfo();

   @Override
   public String getTriggerType() {
      return "isc_data_copy_trigger";
   }

   @Override
   public String getAbstractType() {
      return "D";
   }

   @Override
   public DynamicObject getSrcSchema(long triggerId) {
      DynamicObject schema = BusinessDataServiceHelper.loadSingle(getTrigger(triggerId).getLong("data_copy_id"), "isc_data_copy");
      return BusinessDataServiceHelper.loadSingle(schema.getLong("source_schema_id"), ISC_METADATA_SCHEMA);
   }

}
