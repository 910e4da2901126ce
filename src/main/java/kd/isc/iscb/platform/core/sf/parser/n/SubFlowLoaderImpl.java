/*
 * Loads a sub-flow lazily: it stores only a released flow id and asks ServiceFlowParser for the
 * Flow on each getFlow call, ignoring the parent execution.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.plugin.SubFlowLoader;

public class SubFlowLoaderImpl implements SubFlowLoader {

	private final long releasedId;

	@Override
	public Flow getFlow(Execution parent) {
		return ServiceFlowParser.getFlow(releasedId);
	}

	public SubFlowLoaderImpl(long releasedId) {
		super();
		this.releasedId = releasedId;
	}

}
