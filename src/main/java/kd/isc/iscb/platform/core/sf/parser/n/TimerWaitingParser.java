/*
 * Builds a timer-wait node by compiling two scripts against the flow's script context. The
 * compiled waiting schedule goes to a TimerWaitingApplication and the compiled condition to a
 * TimerWaitingCallback, and both are registered on the node together through biz. An empty
 * schedule is rejected, but the condition is compiled whatever its value.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.TimerWaitingApplication;
import kd.isc.iscb.platform.core.sf.runtime.n.TimerWaitingCallback;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class TimerWaitingParser implements NodeParser,Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		Map<String, Object> ctx = ServiceFlowParser.getScriptContext(node);
		// The check runs before compiling, so an empty schedule yields an error naming the node
		// title rather than a compile failure.
		checkScheduleIsEmpty(item);
		Script condition = Script.compile(D.s(item.get("condition")), ctx);
		Script schedule = Script.compile(D.s(item.get("waiting_schedule")), ctx);
		Application app = new TimerWaitingApplication(schedule);
		Callback callback = new TimerWaitingCallback(condition);
		node.biz(app, callback);
	}

	//check waiting_schedule不能为空
	private void checkScheduleIsEmpty(Map<String, Object> item) {
		if(StringUtil.isEmpty(D.s(item.get("waiting_schedule")))){
			throw new IscBizException("时间等待节点【 "+D.s(item.get("title"))+" 】的等待计划为空，请检查。");
		}
	}
}
