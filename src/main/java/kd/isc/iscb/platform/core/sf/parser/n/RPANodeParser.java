/*
 * Builds an RPAApplication for an RPA node from its configuration and binds it to the node. parse
 * requires the node title, the flow number, the robot id and the version. getInputMap turns each
 * configured input parameter into an ExprGetter. An optional output expression becomes an
 * ExprSetter, which is passed to the longer constructor.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.RPAApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.StringUtil;

public class RPANodeParser implements NodeParser, Const {

	private static final String OUTPUT = "output";
	private static final String RPA_FLOW = "rpa_flow";
	private static final String RPA_ROBOT = "rpa_robot";
	private static final String RPA_ROBOT_ID = "rpa_robot_id";

	public static final String PARAM_VAR_FIXED = "param_var_fixed";
	public static final String PARAM_VAR = "param_var";

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String title = node.getTitle();
		String number = D.s(item.get(RPA_FLOW));
		String robotId = D.s(item.get(RPA_ROBOT_ID));
		String version = D.s(item.get("version"));
		// If any of the four is empty, parsing stops with an exception that reports the node as
		// not configured.
		if (StringUtil.isEmpty(title) || StringUtil.isEmpty(number) || StringUtil.isEmpty(robotId) || StringUtil.isEmpty(version)) {
			throw new IscBizException("节点【" + title + "】未配置");
		}
		Map<String, Object> map = getInputMap(node, item);

		Application app;
		String output = D.s(item.get(OUTPUT));
		if (!StringUtil.isEmpty(output)) {
			ExprSetter exprSetter = ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), output);
			app = new RPAApplication(number, robotId, version, map, exprSetter);
		} else {
			app = new RPAApplication(number, robotId, version, map);
		}
		node.biz(app);
	}

	private Map<String, Object> getInputMap(NodeBuilder node, Map<String, Object> item) {
		@SuppressWarnings("unchecked")
		Map<String, Object> input = (Map<String, Object>) item.get("input");
		// The item must carry an "input" map; the LinkedHashMap keeps the parameters in their
		// configured order.
		Map<String, Object> rpaInput = new LinkedHashMap<>(input.size());
		for (Map.Entry<String, Object> entry : input.entrySet()) {
			@SuppressWarnings("unchecked")
			Map<String, String> values = (Map<String, String>) entry.getValue();
			String fixed = values.get(PARAM_VAR_FIXED);
			String var = values.get(PARAM_VAR);
			// A fixed value wins over a variable, and the fixed text is wrapped as it is instead
			// of being parsed as an expression. A parameter with neither is left out of the result
			// entirely.
			if (!StringUtil.isEmpty(fixed)) {
				rpaInput.put(entry.getKey(), new ExprGetter(fixed, null));
			} else if (!StringUtil.isEmpty(var)) {
				rpaInput.put(entry.getKey(), ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), var));
			}
		}
		return rpaInput;
	}

}
