/*
 * Writes one record to the target's main table and entry tables through the connection factory's
 * doDataAction, applying the configured judge fields and actions, and records the resulting id,
 * action type and entry mappings in the record; commit finishes the base class's transaction.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.misc.Pair;

/**
 * 目标单写入者
 */
public class DataRowWriter extends AbstractWriter {

	public DataRowWriter(DataCopyConsumer param) {
		super(param);
	}

	@Override
	public void write(Map<String, Object> data) {
		// Stays failed until doDataAction returns, so an exception anywhere below leaves the
		// record marked failed.
		data.put("$action", SaveDataType.FAILED);

		prepare();

		Table mainTable = param.getTargetTable();

		Map<String, Pair<Table, String>> entryTables = param.getTargetEntryTables();
		Map<String, List<String>> judgeFields = param.getTargetJudgeFields();
		List<String> actions = param.getTargetActions();
		ConnectionWrapper cn = param.getTargetConnection();
		ConnectionFactory connector = cn.getFactory();

		Response res = connector.doDataAction(cn, data, mainTable, entryTables, judgeFields, actions);
		data.put(param.getTargetPrimaryKey(), res.getId());
		data.put("$action", res.getType());
		data.put("$entry_mapping", res.getEntryMappings());
	}

	@Override
	public void commit() {
		commitTransaction();
	}

}
