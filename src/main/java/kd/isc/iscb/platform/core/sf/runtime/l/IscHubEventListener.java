/*
 * Writes a service flow event log entry for a fixed event code and flow definition id each time it
 * runs, passing the current flow runtime.
 */
package kd.isc.iscb.platform.core.sf.runtime.l;

import kd.isc.iscb.platform.core.connector.ischub.EventUtil;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * IscHub事件对应的监听类
 */
public class IscHubEventListener implements Listener {
    /**
     * 事件编码
     */
    private String event;
    /**
     * 服务流程定义ID
     */
    private long flowDefId;

    /**
     * Both values are fixed at construction and reused for every execution.
     */
    public IscHubEventListener(String event, long flowId) {
        this.event = event;
        this.flowDefId = flowId;
    }

    @Override
    public void execute(Execution e) {
        EventUtil.saveServiceFlowEventLog(this.event, this.flowDefId, e.getRuntime());
    }
}
