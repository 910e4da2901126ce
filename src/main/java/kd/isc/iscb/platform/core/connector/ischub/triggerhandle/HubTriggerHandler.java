package kd.isc.iscb.platform.core.connector.ischub.triggerhandle;

import java.util.List;
import java.util.Map;

/**
 * Each implementation forwards one kind of hub trigger message to a single target.
 */
public interface HubTriggerHandler {
	
	/**
	 * 处理事件触发器消息。
	 * @param triggerId 触发器注册id
	 * @param triggerDataList 触发源数据
	 * @param extend_props 额外的业务参数
	 */
	void handle(long triggerId, List<Map<String, Object>> triggerDataList, Map<String, Object> extend_props);
	
}
