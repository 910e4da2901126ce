/*
 * Singleton TriggerInfo for entity event publishing triggers, registered under the abstract code
 * E.
 */
package kd.isc.iscb.platform.core.connector.ischub.triggerInfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EntityEventTriggerInfo implements TriggerInfo {

   private EntityEventTriggerInfo() {
   }

   public static final EntityEventTriggerInfo INST = new EntityEventTriggerInfo();

   @Override
   public String getTriggerType() {
      return "isc_mq_bill_data_pub";
   }

   @Override
   public String getAbstractType() {
      return "E";
   }

   @Override
   public DynamicObject getSrcSchema(long triggerId) {
      return BusinessDataServiceHelper.loadSingle(getTrigger(triggerId).getLong("meta_data_id"), ISC_METADATA_SCHEMA);
   }

}
