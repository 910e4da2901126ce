/*
 * Gives an end-termination node its runtime behaviour by attaching a new
 * EndTerminationApplication; the node's settings map is never read.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.EndTerminationApplication;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class EndTerminationParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		Application app = new EndTerminationApplication();
		node.biz(app);
	}

}
