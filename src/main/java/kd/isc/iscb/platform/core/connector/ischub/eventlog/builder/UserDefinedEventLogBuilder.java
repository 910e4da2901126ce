/*
 * Builds hub event logs for a user-defined event, using the caller's data map as the whole
 * payload. It never sets extendInfo, so its logs carry no chain columns.
 */
package kd.isc.iscb.platform.core.connector.ischub.eventlog.builder;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ischub.EventRequest;

/**
 * 自定义事件日志生成器
 *
 */
public class UserDefinedEventLogBuilder extends AbstractEventLogBuilder {

	private Map<String, Object> params;

	public UserDefinedEventLogBuilder(DynamicObject srcSchema, String action, List<EventRequest> requestList, Map<String, Object> data) {
		super(srcSchema.getDataEntityType().getName(), srcSchema.getString("number"), srcSchema.getLong("id"), action, requestList);
		this.params = data;
	}

	@Override
	public Map<String, Object> constructRequestData() {
		return params;
	}

}
