// Stand-in for the host platform's API (kd.bos): this host has no workflow engine: no bill has a process, and starting one fails.
package kd.bos.servicehelper.workflow;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.workflow.api.BizProcessStatus;

public class WorkflowServiceHelper {
	public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] billIds) {
		return Collections.emptyMap();
	}

	/** The properties of the bill's process instance; a bill without a process has none (null). */
	public static Map<String, Object> getProcessInstancePropertiesByBusinesskey(String billId) {
		return null;
	}

	public static void tryTriggerProcess(String billId, String operation, String entity, Map<String, Object> params) {
		throw new KDBizException("no workflow process for " + entity + "." + operation + " (bill " + billId + "): this host has no workflow engine");
	}
}
