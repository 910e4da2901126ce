/*
 * Lists extra data that can be attached to a callback. Each constant computes its own payload from
 * an execution record in initAppendInfo, and getValue gives the constant's numeric code.
 */
package kd.isc.iscb.platform.core.dc.s;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.err.DatabaseError;

public enum CallbackAppendType {

	$SRC_BILL_INFO(1) {

		@Override
		public Object initAppendInfo(DynamicObject execution) {
			try(Connection cn = TX.getConnection("ISCB", true)) {
				// Selects this task's bill relations with role '1'. The task column is matched
				// against the execution's id, bound as a BIGINT.
				String sql = "select foid,fnumber,fstatus from t_iscb_bill_log_relation where ftask = ? and frole = '1'";
				List<Object> values = Collections.singletonList(execution.getLong("id"));
				List<Integer> types = Collections.singletonList(Types.BIGINT);
				List<DataRow> rows = DbUtil.executeList(cn, sql, values, types);
				List<Map<String, Object>> billList = new ArrayList<>(rows.size());
				for (DataRow row : rows) {
					Map<String, Object> billInfo = new HashMap<>();
					billInfo.put("oid", row.get("foid"));
					billInfo.put("number",row.get("fnumber"));
					billInfo.put("status", row.get("fstatus"));
					billList.add(billInfo);
				}
				// No matching rows yield an empty list, and each element is a map with keys oid,
				// number and status. try-with-resources closes the connection, and an SQLException
				// is rethrown as a connection failure for ISCB.
				return billList;
			}catch(SQLException e) {
				throw DatabaseError.CONNECTION_FAILURE.create(e, "ISCB");
			}
		}
	};

	private final int value;

	private CallbackAppendType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public abstract Object initAppendInfo(DynamicObject execution);

}
