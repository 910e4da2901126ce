/*
 * Turns a transition's "condition" text into a script condition bound to a script context looked
 * up for that transition; when the text is null, no condition is set.
 */
package kd.isc.iscb.platform.core.sf.parser.t;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.TransitionParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.TransitionBuilder;
import kd.isc.iscb.util.flow.core.plugin.ext.ScriptCondition;

/**
 * 普通连线
 */
public class NormalTransitionParser implements TransitionParser, Const {

	@Override
	public void parse(TransitionBuilder tran, Map<String, Object> item) {
		String text = D.s(item.get("condition"));
		if (text != null) {
			Map<String, Object> ctx = ServiceFlowParser.getScriptContext(tran);
			tran.setCondition(new ScriptCondition(text, ctx));
		}
	}

}
