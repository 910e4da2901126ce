/*
 * Parses a block node by reading its nested diagram from subNode. It parses the nested nodes under
 * this node, then the nested transitions into the node's flow builder.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;

public class BlockParser implements NodeParser {

	@SuppressWarnings("unchecked")
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		Map<String, Object> diagram = (Map<String, Object>) item.get("subNode");
		// A block without a nested diagram is rejected instead of producing an empty node.
		if (diagram == null) {
			throw new IscBizException("节点块内需要配置流程图信息");
		}
		
		// Nodes are parsed before transitions, so the links have their endpoints already built.
		ServiceFlowParser.parseNodes(node, diagram);
		
		ServiceFlowParser.parseTrans(node.getFlowBuilder(), diagram);
	}
}
