/*
 * Configures an event-waiting node by compiling its waiting conditions into a script for an
 * EventWaitingApplication and routing the outcome through an EventWaitingCallback into the chosen
 * variable. It registers an EventWaitingTrigger that records the wait per flow and node. It also
 * adds a listener that cancels the wait when the node terminates.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingApplication;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingCallback;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingCancelled;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.script.Script;

public class EventWaitingParser implements NodeParser {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		FlowBuilder flow = node.getFlowBuilder();
		String nodeTitle = node.getTitle();

		String targetVar = (String) item.get("variables_value");
		String signalValues = getSignalValues(nodeTitle, item);
		Map<String, Object> ctx = ServiceFlowParser.getScriptContext(node);
		Script script = Script.compileSimpleScript(signalValues, ctx);
		Application app = new EventWaitingApplication(script);

		Callback callback = new EventWaitingCallback(targetVar);
		node.biz(app, callback);

		// 注册监听事件
		long flowId = ServiceFlowParser.getServiceFlowId(flow);
		String nodeId = node.getId();
		String bill_events = getBillEvents(node, item);
		EventWaitingTrigger trigger = new EventWaitingTrigger(nodeId, item, flowId, nodeTitle, bill_events);
		ServiceFlowParser.registerFlowTrigger(flow, trigger);

		// 节点终止时取消监听
		node.listener(Event.ON_TERMINATED, EventWaitingCancelled.INS);
	}

	private String getSignalValues(String nodeTitle, Map<String, Object> item) {
		// Builds a list literal from the filter values in entry order, so values a and b give "[
		// a, b ]". A length above 2 means something already follows the opening "[ ", which is why
		// the separator is skipped for the first value. EventWaitingTrigger joins the signal field
		// names in the same entry order.
		StringBuilder signal = new StringBuilder("[ ");
		for (Map<?, ?> entry : (List<Map<?, ?>>) item.get("filter_entry")) {
			if (signal.length() > 2) {
				signal.append(", ");
			}

			String column = D.s(entry.get("filter_value"));
			if (column != null) {
				signal.append(column);
			} else {
				throw new IscBizException("节点（" + nodeTitle + "）没有设置“等待条件”的“比较值”。");
			}
		}
		signal.append(" ]");
		return signal.toString();
	}

	private String getBillEvents(NodeBuilder node, Map<String, Object> item) {
		String bill_events = D.s(item.get("bill_events"));
		// Fewer than three characters counts as no event chosen.
		if (bill_events == null || bill_events.length() < 3) {
			throw new IscBizException("节点（" + node.getTitle() + "）没有选择监听事件。");
		}
		return bill_events;
	}

}
