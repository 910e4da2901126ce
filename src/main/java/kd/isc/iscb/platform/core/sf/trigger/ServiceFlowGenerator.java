/*
 * Starts service flow instances from trigger data for a flow definition. generate resolves the
 * definition to its released flow and reads the event starter's variable name. It then routes the
 * data: a Map starts one instance, a List goes to handleDataList, and anything else, null
 * included, is rejected. Every start goes through startServiceFlow, which stores the data under
 * that variable and passes the extension map on to ServiceFlowEngine.createAndStart.
 */
package kd.isc.iscb.platform.core.sf.trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;

/**
 * 服务流程生成器
 */
public class ServiceFlowGenerator {

	/**
	 * 不带扩展参数生成
	 * 
	 * @param flowDefId
	 *            流程定义ID
	 * @param data
	 *            要执行的对象
	 */
	public static Object generate(long flowDefId, Object data) {
		// Passes an immutable empty map, so no trigger extension parameters reach the engine.
		return generate(flowDefId, data, Collections.<String, Object>emptyMap());
	}
	
	/**
	 * 生成时同时带上与触发相关的参数
	 */
	public static Object generate(long flowDefId, Object data, Map<String, Object> extendInfos) {
		long releasedFlowId = ServiceFlowParser.findReleasedFlowId(flowDefId);
		// A zero id is treated as having no released version, so the flow cannot be started from
		// an unreleased design.
		if (releasedFlowId == 0) {
            throw new IscBizException("根据流程定义id" + flowDefId + "找不到已发布的流程定义");
		}

		Flow flow = ServiceFlowParser.getFlow(releasedFlowId);
		// The cast requires the flow's starter to be an event starter; the variable name it
		// declares becomes the key the data is stored under.
		EventStarterParser.EventStarter eventStarter = (EventStarterParser.EventStarter) ServiceFlowParser.getStarter(flow);
		String varName = eventStarter.getVarName();

		if (data instanceof Map) {
			return startServiceFlow(releasedFlowId, varName, data, extendInfos);
		} else if (data instanceof List) {
			return handleDataList(releasedFlowId, eventStarter, varName, data, extendInfos);
		}
		throw new IllegalArgumentException("数据格式不符合要求。data = " + data);
	}
    
	/**
	 * 数组型变量时，整个列表只启动一次流程；否则每个元素各启动一次流程，data是空List时返回一个空的List
	 */
	private static Object handleDataList(long releasedFlowId, EventStarterParser.EventStarter eventStarter, String varName, Object data, Map<String, Object> extendInfos) {
		// 流程设计时声明的参数是数组型的，整个列表作为参数
		if (eventStarter.isVarArray()) {
			return startServiceFlow(releasedFlowId, varName, data, extendInfos);
		}

		// Results keep list order, so element i's started flow sits at index i; an empty list
		// returns an empty list without starting anything.
		List<Object> flows = new ArrayList<Object>(((List) data).size());
		for (Object o : (List) data) {
			flows.add(startServiceFlow(releasedFlowId, varName, o, extendInfos));
		}
		return flows;
	}


	private static Object startServiceFlow(long releasedFlowId, String varName, Object data, Map<String, Object> extendInfos) {
		Map<String, Object> flowParam = new HashMap<String, Object>(); // 流程参数
		flowParam.put(varName, data);
		return ServiceFlowEngine.createAndStart(releasedFlowId, new Object[] { }, flowParam, extendInfos);
	}

}
