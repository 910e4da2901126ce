/*
 * Runs a list of actions for one data row inside a new transaction. The first action decides the
 * main step. An "entity.delete" action looks up the target by candidate key and deletes it;
 * otherwise the row is written through TableUtil.doAction using the TableAction the first action
 * names. After a write that is neither NOP nor DELETE, each later "entity.operation" action runs
 * on the loaded record.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;

public class DoDataAction {
	public static Response execute(Connection cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {

		try (TXHandle handler = TX.requiresNew()) {
			String first = actions.get(0);
			if (first.contains(".delete")) {
	            return deleteAction(cn, mainTable, data, first, judgeFields);
			}
			Response res = TableUtil.doAction(cn, data, mainTable, entryTables, judgeFields, TableAction.valueOf(first));
			if (res.getType() == SaveDataType.NOP || res.getType() == SaveDataType.DELETE) {
				return res;
			}
			Object id = res.getId();
			doFollowActions(actions, id, first);
			return res;
		}
	}

    private static Response deleteAction(Connection cn, Table mainTable, Map<String, Object> data, String firstAction, Map<String, List<String>> judgeFields) {
        Object id = TableUtil.queryPrimaryKey(data, mainTable, null, judgeFields.get("$"), cn);
		// A missing target gives a NOP response with no id instead of an error.
		if (id == null) {// 目标单不存在，不执行删除
            return new Response(null, SaveDataType.NOP, null);
		}
		int i = firstAction.indexOf('.');
		String entity = firstAction.substring(0, i);
		ExecutionData.delete(entity, D.s(id));
        return new Response(D.s(id), SaveDataType.DELETE, null);
    }

	private static void doFollowActions(List<String> actions, Object id, String first) {
		DynamicObject obj = null;
		for (String action : actions) {
			// Repeats of the first action and names without a dot are skipped; a later save or
			// delete aborts the whole list.
			if (first.equals(action) || !action.contains(".")) { // 直接continue
				continue;
			}
			int i = action.indexOf('.');
			String entity = action.substring(0, i);
			String operation = action.substring(i + 1);
			if ("save".equals(operation) || "delete".equals(operation)) {
				throw new IscBizException(actions.get(0) + "操作之后不应该再操作" + action + "，请调整方案.");
			}
			// The record is reloaded only when the entity changes, so consecutive operations on
			// one entity share one loaded object.
			if (obj == null || !obj.getDataEntityType().getName().equals(entity)) {
				obj = BusinessDataServiceHelper.loadSingle(id, entity);
			}
			ExecutionData.execute(obj, operation);
		}
	}
}
