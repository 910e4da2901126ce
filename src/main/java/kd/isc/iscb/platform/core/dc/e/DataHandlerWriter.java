/*
 * Writes one record to the target by calling the configured target data handler through the target
 * connection's factory, passing judge fields and the proxy user, then copies the returned id,
 * action type and entry mappings back into the record.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;

/**
 * 目标单写入者
 */
public class DataHandlerWriter extends AbstractWriter {	
	
	public DataHandlerWriter(DataCopyConsumer param) {
		super(param);
	}

	@Override
	public void write(Map<String, Object> data) {
		// Marked as failed up front so the record stays failed if the handler call throws.
		data.put("$action", SaveDataType.FAILED);
		ConnectionWrapper cn = param.getTargetConnection();
		Map<String, List<String>> judgeFields = param.getTargetJudgeFields();
		
		String proxy_user = param.getProxyUser(data);
		
		String targetDataHandler = param.getTargetDataHandler();
		Response resp = cn.getFactory().callDataHandler(cn, targetDataHandler, data, judgeFields, proxy_user);
		data.put(param.getTargetPrimaryKey(), resp.getId());
		data.put("$action", resp.getType());
		data.put("$entry_mapping", resp.getEntryMappings());
	}

	@Override
	public boolean rollback(Throwable error) {
		return false;
	}

	@Override
	public void commit() {
	}

}
