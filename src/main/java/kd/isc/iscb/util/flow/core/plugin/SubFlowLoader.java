package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;

/** Finds the flow that a sub-flow node starts. */
public interface SubFlowLoader {

	Flow getFlow(Execution parent);
}
