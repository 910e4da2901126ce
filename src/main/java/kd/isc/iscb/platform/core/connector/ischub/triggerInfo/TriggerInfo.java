/*
 * Contract for each trigger kind: its entity type name, a one-letter abstract code, and the way to
 * reach its source metadata schema.
 */
package kd.isc.iscb.platform.core.connector.ischub.triggerInfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public interface TriggerInfo {

   String ISC_METADATA_SCHEMA = "isc_metadata_schema";

   String getTriggerType();

   String getAbstractType();

   DynamicObject getSrcSchema(long triggerId);

   /**
    * Loads the trigger record by id from the entity that getTriggerType names.
    */
   default DynamicObject getTrigger(long triggerId) {
      return BusinessDataServiceHelper.loadSingle(triggerId, getTriggerType());
   }

}
