/*
 * Builds hub event logs for a service flow instance. The constructor loads the process instance
 * for the runtime and continues any chain stored in the runtime property $event_ext_info. This
 * links the flow's logs to the event that led to it. The payload holds instance and flow details,
 * the current value of every declared flow variable, and any error other than a cancellation.
 */
package kd.isc.iscb.platform.core.connector.ischub.eventlog.builder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.connector.ischub.EventRequest;
import kd.isc.iscb.platform.core.connector.ischub.ResourceType;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.EventLogExtendInfo;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.IscEventLog;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 服务流事件生成器
 *
 */
public class SfEventLogBuilder extends AbstractEventLogBuilder {

	private long flowDefId;
	private FlowRuntime runtime;
	private DynamicObject procInst;

	public SfEventLogBuilder(String evtSchemaNumber, long evtSchemaId,
			String action, FlowRuntime runtime, List<EventRequest> requestList) {
		super(ResourceType.isc_service_flow.name(), evtSchemaNumber, evtSchemaId, action, requestList);
		// The event schema id also serves as the flow definition id for the ServiceFlow lookup.
		this.flowDefId = evtSchemaId;
		this.runtime = runtime;
		this.procInst = ProcessRuntime.getProcessObj(this.runtime);
		this.extendInfo = IscEventLog.createOrUpdateExtendInfo(getExtendInfo(), procInst);
	}

	private EventLogExtendInfo getExtendInfo() {
		Object prop = runtime.getProperty(IscEventLog.EVENT_EXT_INFO);
		// The property holds the map written by EventLogExtendInfo.toMap; any other value starts a
		// new chain.
		if (prop instanceof Map) {
			return new EventLogExtendInfo((Map<String, Object>) prop);
		}
		return null;
	}

	@Override
	public Map<String, Object> constructRequestData() {
		// 16, 0.75
		Map<String, Object> requestData = new HashMap<>(16);
		requestData.put("id", procInst.getPkValue());
		requestData.put("number", procInst.getString("number"));
		requestData.put("created_time", procInst.getDate("created_time"));
		requestData.put("modified_time", procInst.getDate("modified_time"));
		requestData.put("creator", getBaseInfo(procInst.getDynamicObject("creator")));
		requestData.put("modifier", getBaseInfo(procInst.getDynamicObject("modifier")));
		requestData.put("flow_r", getBaseInfo(procInst.getDynamicObject("flow")));
		requestData.put("state", getState(action));
		DynamicObject flow = ServiceFlow.get(flowDefId);
		// The name comes from the flow definition, not from the instance.
		requestData.put("name", flow.getString("name"));
		requestData.put("flow", getBaseInfo(flow));
		Map<String, ? extends Variable> variables = runtime.getFlow().getVariables();
		Map<String, Object> params = new HashMap<>(variables.size());
		for (Map.Entry<String, ? extends Variable> entry : variables.entrySet()) {
			params.put(entry.getKey(), runtime.get(entry.getKey()));
		}
		requestData.put("$params", params);

		Throwable error = runtime.getError();
		// A TaskCancelException is not reported. Unlike the other builders, $error_tag holds the
		// error as a string.
		if (error != null && !(error instanceof TaskCancelException)) {
			requestData.put("$error", StringUtil.getCascadeMessage(error));
			requestData.put("$error_tag", StringUtil.toString(error));
		}
		return requestData;
	}

	/**
	 * end, fail and cancel map to Complete, Failed and Terminated; any other action gives Unknown.
	 */
	private String getState(String action) {
		if ("end".equals(action)) {
			return "Complete";
		} else if ("fail".equals(action)) {
			return "Failed";
		} else if ("cancel".equals(action)) {
			return "Terminated";
		} else {
			return "Unknown";
		}
	}

}
