/*
 * Builds hub event logs for a data source action. The payload holds the data source's id, number
 * and name, its connection settings under conn_ and server_ keys, and any error.
 */
package kd.isc.iscb.platform.core.connector.ischub.eventlog.builder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ischub.EventRequest;
import kd.isc.iscb.platform.core.connector.ischub.ResourceType;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.IscEventLog;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据源事件日志生成器
 *
 */
public class DsEventLogBuilder extends AbstractEventLogBuilder {

	private DynamicObject dataSource;
	private DynamicObject connectionCfg;
	private Throwable error;

	public DsEventLogBuilder(DynamicObject dataSource, DynamicObject connectionCfg, String action, List<EventRequest> requestList, Throwable e) {
		super(ResourceType.isc_data_source.name(), dataSource.getString("number"), dataSource.getLong("id"),
				action, requestList);
		this.dataSource = dataSource;
		this.connectionCfg = connectionCfg;
		// Always starts a new chain with the data source as the source, ttl 16, and the log's own
		// id as the root.
		this.extendInfo = IscEventLog.createOrUpdateExtendInfo(null, dataSource);
		this.error = e;
	}

	@Override
	public Map<String, Object> constructRequestData() {
		Map<String, Object> requestData = new HashMap<>(16);
		requestData.put("id", dataSource.getPkValue());
		requestData.put("number", dataSource.getString("number"));
		requestData.put("name", dataSource.getString("name"));

		requestData.put("conn_type", connectionCfg.getString("database_type"));
		requestData.put("conn_state", connectionCfg.getString("state"));
		requestData.put("conn_id", connectionCfg.getPkValue());
		requestData.put("conn_number", connectionCfg.getString("number"));
		requestData.put("conn_name", connectionCfg.getString("name"));
		requestData.put("server_ip", connectionCfg.getString("server_ip"));
		requestData.put("server_port", connectionCfg.getString("server_port"));
		// $error gets the cascaded message and $error_tag the Throwable itself.
		if (error != null) {
			requestData.put("$error", StringUtil.getCascadeMessage(error));
			requestData.put("$error_tag", error);
		}
		return requestData;
	}

}
