/*
 * Contract for parsers that apply a node's saved parameter map to a NodeBuilder.
 */
package kd.isc.iscb.platform.core.sf.parser;

import java.util.Map;

import kd.isc.iscb.util.flow.core.NodeBuilder;

public interface NodeParser {

	public void parse(NodeBuilder builder, Map<String, Object> params);
	
}
