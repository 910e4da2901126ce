/*
 * Singleton TriggerInfo for service flows, registered under the abstract code S. Its source schema
 * comes from the released flow's starter node and not from a field on the trigger record.
 */
package kd.isc.iscb.platform.core.connector.ischub.triggerInfo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;

public class ServiceFlowTriggerInfo implements TriggerInfo {

   private ServiceFlowTriggerInfo() {
   }

   public static final ServiceFlowTriggerInfo INST = new ServiceFlowTriggerInfo();


   @Override
   public String getTriggerType() {
      return "isc_service_flow";
   }

   @Override
   public String getAbstractType() {
      return "S";
   }

   @Override
   public DynamicObject getSrcSchema(long flowDefId) {
      long releasedFlowId = ServiceFlowParser.findReleasedFlowId(flowDefId);
      if (releasedFlowId > 0) {
         Flow releaseFlow = ServiceFlowParser.getFlow(releasedFlowId);
         EventStarterParser.EventStarter eventStarter = (EventStarterParser.EventStarter) ServiceFlowParser.getStarter(releaseFlow);
         Map<String, Object> nodeInfo = eventStarter.getNodeInfo();
          return BusinessDataServiceHelper.loadSingle(D.l(nodeInfo.get("data_schema")), ISC_METADATA_SCHEMA);
      } else {
         throw new IscBizException("根据流程定义id["+flowDefId+"]找不到已发布的流程定义");
      }
   }

}
