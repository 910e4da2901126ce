/*
 * Parses a compensation transition the same way as a normal one, but first rejects it with a
 * business exception naming the flow's title when the owning flow is a sub-flow.
 */
package kd.isc.iscb.platform.core.sf.parser.t;

import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.TransitionBuilder;

/**
 * 补偿连线
 */
public class CompensationTransitionParser extends NormalTransitionParser {

	@Override
	public void parse(TransitionBuilder tran, Map<String, Object> item) {
		FlowBuilder flow = tran.getFlowBuilder();
		if (flow.isSubFlow()) {
			throw new IscBizException("当前流程（" + flow.getTitle() + "）是子流程，不允许使用补偿转移（连线）。");
		}
		super.parse(tran, item);
	}

}
