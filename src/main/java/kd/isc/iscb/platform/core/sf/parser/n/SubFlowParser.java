/*
 * Turns a sub-flow node into a SubFlowApplication, together with a SubFlowCallback and an
 * ON_TERMINATED listener. parse checks that a sub_flow reference is set and resolves it to the id
 * of the sub-flow's released version. It then builds an input map of ExprGetters and an output map
 * of ExprSetters. The same output map instance goes to both the application and the callback.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.l.SubFlowCallListenerOnTerminated;
import kd.isc.iscb.platform.core.sf.runtime.n.SubFlowApplication;
import kd.isc.iscb.platform.core.sf.runtime.n.SubFlowCallback;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.misc.StringUtil;

public class SubFlowParser implements NodeParser, Const {

	private static final String INPUT = "input";
	private static final String OUTPUT = "output";
	private static final String VALUE = "value";

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String title = D.s(item.get("title"));

		// Only a missing key or a null value counts as empty here; a blank reference passes on to
		// the resource lookup.
		if (isSubFlowEmpty(item)) {
			throw new KDBizException("节点[" + title + "]中子流程字段必填");
		}
		long subFlowReleasedId = getSubFlowReleasedId(node, item);
		Map<String, Object> input = getInputMap(node, item);
		Map<String, Object> outVar = getOutputMap(node, item);

		Application app = new SubFlowApplication(subFlowReleasedId, input, outVar);
		Callback callback = new SubFlowCallback(outVar);
		// Because outVar is shared, the application and the callback work from the same
		// parameter-to-setter mapping.
		node.biz(app, callback);
		node.listener(Event.ON_TERMINATED, new SubFlowCallListenerOnTerminated());
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getOutputMap(NodeBuilder node, Map<String, Object> item) {
		// The item must carry an "output" map. A parameter with no target expression is kept with
		// a null value, so every configured key appears in the result.
		Map<String, Object> output = (Map<String, Object>) item.get(OUTPUT);
		Map<String, Object> subFlowOutput = new LinkedHashMap<>(output.size());
		for (Map.Entry<String, Object> entry : output.entrySet()) {
			Map<String, Object> values = (Map<String, Object>) entry.getValue();
			String var = D.s(values.get(VALUE));
			if (StringUtil.isEmpty(var)) {
				subFlowOutput.put(entry.getKey(), null);
				continue;
			}
			subFlowOutput.put(entry.getKey(), ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), var));
		}
		return subFlowOutput;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getInputMap(NodeBuilder node, Map<String, Object> item) {
		Map<String, Object> input = (Map<String, Object>) item.get(INPUT);
		Map<String, Object> subFlowInput = new LinkedHashMap<>(input.size());
		for (Map.Entry<String, Object> entry : input.entrySet()) {
			Map<String, String> values = (Map<String, String>) entry.getValue();
			String fixed = values.get("fixed");
			String var = values.get(VALUE);
			// Here a variable expression takes priority over a fixed value, the reverse of the RPA
			// parser. A parameter with neither is stored as null rather than dropped.
			if (!StringUtil.isEmpty(var)) {
				subFlowInput.put(entry.getKey(), ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), var));
			} else if (!StringUtil.isEmpty(fixed)) {
				subFlowInput.put(entry.getKey(), new ExprGetter(fixed, null));
			} else {
				subFlowInput.put(entry.getKey(), null);
			}
		}
		return subFlowInput;
	}

	private boolean isSubFlowEmpty(Map<String, Object> item) {
		return item.get("sub_flow") == null;
	}

	private long getSubFlowReleasedId(NodeBuilder node, Map<String, Object> item) {
		FlowBuilder flowBuilder = node.getFlowBuilder();
		// getResource receives the sub_flow reference and the node title, and the id of the
		// resource it returns is then looked up as a released flow.
		Resource resource = ServiceFlowParser.getResource(flowBuilder, D.s(item.get("sub_flow")), D.s(item.get("title")));
		long subFlowId = resource.getId();
		long releasedId = ServiceFlowParser.findReleasedFlowId(subFlowId);
		// A result of 0 or below means no released version was found, so the node fails with a
		// message asking for the sub-flow to be published first.
		if (releasedId > 0L)
			return releasedId;
		throw new IscBizException("请先发布子流程" + item.get("title"));
	}

}
