/*
 * Turns node parameters into values: evalAssignValue evaluates parsed getters against a running
 * execution, and eval parses a formula string into an ExprGetter, choosing either the placeholder
 * form or the service flow parser.
 */
package kd.isc.iscb.platform.core.sf.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowBuilder;

public class ExprUtil {

	/**
	 * 节点上的参数如果是表达式，会被解析为ExprGetter；如果中间节点赋值为变量的左值，会被解析为ExprSetter。用之前，如果需要动态求值，用本方法
	 */
	public static Object evalAssignValue(Execution e,  Object value) {
		if (value instanceof ExprGetter) {
			return ((ExprGetter) value).get(e);
		} else if (value instanceof ExprSetter) {
			throw new UnsupportedOperationException("不支持ExprSetter!");
		}
		// Values that are not expressions are returned unchanged.
		return value;
	}

	/**
	 * 解析公式，返回取值器
	 * 
	 * @param builder
	 *            服务流
	 * @param dcSchemaOrTrigger
	 *            数据复制方案 或 触发
	 */
	public static ExprGetter eval(String expr, FlowBuilder builder, DynamicObject dcSchemaOrTrigger) {
		if (expr == null) {
			return null;
		}

		// 校验是否公共置换符(#{}、<% %>)
		if ((expr.startsWith("#{") && expr.endsWith("}")) || (expr.startsWith("<%") && expr.endsWith("%>"))) {
			DataCopyParam param = new DataCopyParam(dcSchemaOrTrigger);
			return new ExprGetter(expr, param);
		}

		return ServiceFlowParser.parseExprGetter(builder, expr);
	}

}
