/*
 * Sends the configured service flow notifications when a flow event fires. The constructor
 * resolves the target process state from the event and compiles each message once against the
 * flow's script context. Each execution then stamps that state on the process object and sends
 * every compiled message.
 */
package kd.isc.iscb.platform.core.sf.runtime.l;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.util.SfMessageUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class ServiceFlowNotificationListener implements Listener {

	private List<SfMessageUtil.CompiledMessageInfo> compiledMessageInfos;
	private String expectedState;

	private static final Log logger = LogFactory.getLog(ServiceFlowNotificationListener.class);

	public ServiceFlowNotificationListener(Event event, FlowBuilder flow, List<SfMessageUtil.MessageInfo> msgList) {
		Map<String, Object> ctx = ServiceFlowParser.getScriptContext(flow);
		this.expectedState = SfMessageUtil.MessageProcessState.getStateByEvent(event);
		parseMsgObj(ctx, msgList);
	}

	private void parseMsgObj(Map<String, Object> ctx, List<SfMessageUtil.MessageInfo> msgList) {
		// Compiled infos keep the order of the input list, so messages go out in configuration
		// order.
		this.compiledMessageInfos = new ArrayList<>(msgList.size());
		for (SfMessageUtil.MessageInfo messageInfo : msgList) {
			this.compiledMessageInfos.add(new SfMessageUtil.CompiledMessageInfo(messageInfo, ctx));
		}
	}

	@Override
	public void execute(Execution e) {
		FlowRuntime runtime = e.getRuntime();

		// Runs without a process instance are rejected, because the state below is written onto
		// the process object.
		if (ServiceFlowEngine.withoutProcInst(runtime)) {
			throw new IscBizException("无实例模式执行服务流程api不支持配置服务流程通知，请到菜单【集成管理-服务流程-服务流程通知】下禁用关联的服务流程。");
		}

		DynamicObject proc = ProcessRuntime.getProcessObj(runtime);
		proc.set("state", this.expectedState);


		for (SfMessageUtil.CompiledMessageInfo compiledMessageInfo : compiledMessageInfos) {
			// Each send is isolated: any Throwable is logged as a warning with the execution id,
			// and the loop goes on to the next message.
			try {
				compiledMessageInfo.buildMessageAndSend(e);
			} catch (Throwable err) {
				logger.warn(String.format("服务流程消息发送失败，流程实例Id : %s", e.getId()), err);
			}
		}

	}
}
