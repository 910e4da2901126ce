/*
 * Sets up message-triggered starting for a flow. parse checks that a subscriber alias and a target
 * variable are given, then resolves the subscriber resource and the variable on the flow. It
 * installs a MessageStarter holding the flow id, the subscriber's primary key, the variable name
 * and whether the variable is an array. Enabling that starter writes the subscriber id onto the
 * stored service flow record and clears the ServiceFlowRouter cache, while disabling only clears
 * the cache.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.cache.DynamicObjectCacheProxy;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.dc.mq.ServiceFlowRouter;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;

/**
 * {@link ServiceFlowRouter}
 */
public class MessageStarterParser implements NodeParser,Const {
    @Override
    public void parse(NodeBuilder node , Map<String, Object> item){
        validateData(item);
        FlowBuilder flowBuilder = node.getFlowBuilder();
        // The flow id comes from the builder's flow_id attribute, and enable later uses it to load
        // the service flow record.
        long flowId = D.l(node.getFlowBuilder().getAttribute("flow_id"));
        String subscriberName = D.s( item.get("mq_subscriber") );
        Resource mqSubscriber = ServiceFlowParser.getResource(flowBuilder, subscriberName, node.getTitle());
        String varName = D.s(item.get("variables_value"));
        VariableBuilder variableBuilder = node.getFlowBuilder().getVariable(varName);
        if(variableBuilder == null){
            throw new IscBizException("消息启动节点["+node.getTitle()+"]中的赋值变量["+varName+"]不存在");
        }
        MessageStarter starter = new MessageStarter( flowId, D.l(mqSubscriber.getDynamicObject().getPkValue()) , varName , variableBuilder.isArray() );
        ServiceFlowParser.setStarter(node.getFlowBuilder() , starter);
    }

    /**
     * Collects every missing field before throwing, so one error lists all problems; for example,
     * with neither key set, the message carries both clauses.
     */
    private void validateData(Map<String , Object> item){
        StringBuilder sb = new StringBuilder();
        if(item.get("mq_subscriber") == null){
            sb.append("消息订阅主题不能为空；");
        }
        if (item.get("variables_value") == null){
            sb.append("赋值变量不能为空；");
        }
        if (sb.length()>0){
            String re = "节点["+item.get("title")+"] 中的" + sb;
            throw new KDBizException(re);
        }
    }


    /**
     * Carries the values captured at parse time; the private constructor means only the enclosing
     * parser creates it. getAssignValName and isArray expose the target variable's name and array
     * flag.
     */
    public static class MessageStarter implements FlowStarter{
        private long subscriberId;
        private long flowId;
        private String assignValName;
        private boolean is_array;

        private MessageStarter(long flowId , long subscriberId , String assignValName , boolean isArray){
            this.flowId = flowId;
            this.subscriberId = subscriberId;
            this.assignValName = assignValName;
            this.is_array = isArray;
        }

        public String getAssignValName() {
            return assignValName;
        }

        public boolean isArray() {
            return is_array;
        }

        @Override
        public FlowStarter.Type getType() {
            return Type.MESSAGE;
        }

        @Override
        public void enable() {
            // Loads the flow record through the cache proxy, records the subscriber id and saves
            // the record, then clears the router cache.
            DynamicObject flow = DynamicObjectCacheProxy.getById(flowId , "isc_service_flow");
            flow.set("mq_subscriber_id" , subscriberId);
            Util.save(flow);
            ServiceFlowRouter.clearCache();
        }

        @Override
        public void disable() {
            // Leaves the stored mq_subscriber_id as it is and only clears the router cache.
            ServiceFlowRouter.clearCache();
        }
    }
}
