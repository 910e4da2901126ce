/*
 * Singleton TriggerInfo for API-call-by-event triggers, registered under the abstract code A.
 */
package kd.isc.iscb.platform.core.connector.ischub.triggerInfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class APITriggerInfo implements TriggerInfo {

   /**
    * The constructor is private, so INST is the only instance.
    */
   private APITriggerInfo() {
   }

   public static final APITriggerInfo INST = new APITriggerInfo();

   @Override
   public String getTriggerType() {
      return "isc_call_api_by_evt";
   }

   @Override
   public String getAbstractType() {
      return "A";
   }

   @Override
   public DynamicObject getSrcSchema(long triggerId) {
      // Reads the schema id directly from the trigger's metaschema_id field and loads the schema
      // in one step.
      return BusinessDataServiceHelper.loadSingle(getTrigger(triggerId).getLong("metaschema_id"), ISC_METADATA_SCHEMA);
   }

}
