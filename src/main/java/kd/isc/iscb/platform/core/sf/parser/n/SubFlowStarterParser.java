/*
 * Registers one static FlowStarter of type SUB_FLOW on the node's flow builder, but only when the
 * node id passes Hex.isNumber. The same starter instance serves every flow, and its enable and
 * disable do nothing.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.script.encoding.Hex;

public class SubFlowStarterParser implements NodeParser {

	private static final FlowStarter starter = new FlowStarter() {

		@Override
		public Type getType() {
			return Type.SUB_FLOW;
		}

		@Override
		public void enable() {
		}

		@Override
		public void disable() {
		}

	};

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		if (Hex.isNumber(node.getId()))
			ServiceFlowParser.setStarter(node.getFlowBuilder(), starter);
	}
}
