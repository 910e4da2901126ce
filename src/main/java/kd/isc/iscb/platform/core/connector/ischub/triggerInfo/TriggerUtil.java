/*
 * Registry that finds a trigger kind by its one-letter abstract code or by its entity type name,
 * then asks that kind for its source metadata schema.
 */
package kd.isc.iscb.platform.core.connector.ischub.triggerInfo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TriggerUtil {

   /**
    * Holds eight keys, two for each implementation. The letters and type names all differ, so no
    * entry overwrites another.
    */
   private static Map<String, TriggerInfo> map = new HashMap<>(8);

   static {
      map.put(APITriggerInfo.INST.getAbstractType(), APITriggerInfo.INST);
      map.put(APITriggerInfo.INST.getTriggerType(), APITriggerInfo.INST);
      map.put(DataCopyTriggerInfo.INST.getAbstractType(), DataCopyTriggerInfo.INST);
      map.put(DataCopyTriggerInfo.INST.getTriggerType(), DataCopyTriggerInfo.INST);
      map.put(EntityEventTriggerInfo.INST.getAbstractType(), EntityEventTriggerInfo.INST);
      map.put(EntityEventTriggerInfo.INST.getTriggerType(), EntityEventTriggerInfo.INST);
      map.put(ServiceFlowTriggerInfo.INST.getAbstractType(), ServiceFlowTriggerInfo.INST);
      map.put(ServiceFlowTriggerInfo.INST.getTriggerType(), ServiceFlowTriggerInfo.INST);
   }

   /**
    * Returns null for any key that is not registered above. The other methods call straight
    * through the result, so callers must pass a registered key.
    */
   public static TriggerInfo getTrigger(String type) {
      return map.get(type);
   }

   public static boolean isEventSrcType(String triggerType, long triggerId) {
      DynamicObject srcSchema = getTrigger(triggerType).getSrcSchema(triggerId);
      return isEventSrcType(srcSchema);
   }

   /**
    * A schema counts as an event source only when its type field is exactly EVT_RSC.
    */
   public static boolean isEventSrcType(DynamicObject srcSchema) {
      return "EVT_RSC".equals(srcSchema.getString("type"));
   }

   public static DynamicObject getSrcObject(String triggerType, long triggerId) {
      return getTrigger(triggerType).getSrcSchema(triggerId);
   }

}
