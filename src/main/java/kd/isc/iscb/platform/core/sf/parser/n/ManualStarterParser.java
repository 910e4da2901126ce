/*
 * Marks a flow as manually started: parse ignores the item and installs one shared FlowStarter of
 * type MANUAL. That starter holds no state, and its enable and disable methods do nothing.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.flow.core.NodeBuilder;

public class ManualStarterParser implements NodeParser{
    @Override
    public void parse(NodeBuilder node , Map<String, Object> item){
        ServiceFlowParser.setStarter(node.getFlowBuilder() , starter);
    }

    private static final FlowStarter starter = new FlowStarter() {
        @Override
        public Type getType() {
            return Type.MANUAL;
        }
        @Override
        public void enable(){
        }
        @Override
        public void disable(){
        }
    };
}
