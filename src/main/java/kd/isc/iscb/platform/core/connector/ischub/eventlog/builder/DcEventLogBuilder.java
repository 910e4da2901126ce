/*
 * Builds the hub event logs of a data copy run. The constructor takes the execution record from
 * DataCopyParam and continues the hub chain passed in the parameter, with the execution as the
 * source. Callers set the optional source record, target record and error through the chaining
 * setters before saveLog, because constructRequestData reads them.
 */
package kd.isc.iscb.platform.core.connector.ischub.eventlog.builder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ischub.EventRequest;
import kd.isc.iscb.platform.core.connector.ischub.ResourceType;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.IscEventLog;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据复制事件日志生成器
 *
 */
public class DcEventLogBuilder extends AbstractEventLogBuilder {

	private DataCopyParam param;
	private Map<String, Object> src;
	private Map<String, Object> tar;
	private Throwable error;

	private DynamicObject execution;

	public DcEventLogBuilder(String evtSchemaNumber, long evtSchemaId, String action, DataCopyParam param,
			List<EventRequest> requestList) {
		super(ResourceType.isc_data_copy_trigger.name(), evtSchemaNumber, evtSchemaId, action, requestList);
		this.param = param;
		this.execution = param.getExecution();
		extendInfo = IscEventLog.createOrUpdateExtendInfo(param.getHubExtendInfo(), execution);
	}

	public DcEventLogBuilder srcData(Map<String, Object> src) {
		this.src = src;
		return this;
	}

	public DcEventLogBuilder tarData(Map<String, Object> tar) {
		this.tar = tar;
		return this;
	}

	public DcEventLogBuilder error(Throwable error) {
		this.error = error;
		return this;
	}

	@Override
	public Map<String, Object> constructRequestData() {
		// 16, 0.75
		Map<String, Object> data = new LinkedHashMap<>(16);
		data.put("id", execution.getPkValue());
		data.put("number", execution.getString("number"));
		data.put("name", execution.getString("name"));
		data.put("start_time", execution.getString("start_time"));
		data.put("end_time", execution.getString("end_time"));
		data.put("trigger", getBaseInfo(param.getTrigger()));
		data.put("schema", getBaseInfo(param.getSchema()));
		// The run's counters are added only when no source record was set.
		if (src == null) {
			Counter c = param.getCounter();
			data.put("total_count", c.getTotalCount());
			data.put("success_count", c.getSuccessCount());
			data.put("failed_count", c.getFailedCount());
			data.put("ignored_count", c.getIgnoredCount());
		}
		data.put("src_data", src);
		data.put("tar_data", tar);

		// The cascaded message goes in $error and the Throwable object itself in $error_tag.
		if (error != null) {
			data.put("$error", StringUtil.getCascadeMessage(error));
			data.put("$error_tag", error);
		}
		return data;
	}
}
