/*
 * Calls a stored procedure for a script: SqlArgs parses the connection, call text, parameters and
 * types, parameters are bound by position, and a first result that is a result set is read into
 * row maps.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script function execute_call(cn, "{call proc(?, ?)}"[, params[, types]]): calls a stored procedure and returns its
 * rows (list of maps) when it returns a result set, else the update count.
 */
public class ExecuteCall implements NativeFunction {

	@Override
	public String name() {
		return "execute_call";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		SqlArgs a = new SqlArgs(name(), args);
		CallableStatement cs = null;
		try {
			cs = a.cn.prepareCall(a.sql);
			for (int i = 0; i < a.params.size(); i++) {
				Object v = a.params.get(i);
				// When types is shorter than params, the remaining parameters go to setObject
				// without a SQL type, leaving it to the driver.
				if (a.types != null && i < a.types.size())
					cs.setObject(i + 1, v, a.types.get(i));
				else
					cs.setObject(i + 1, v);
			}
			// execute returns false when the first result is an update count; later results are
			// never read.
			if (!cs.execute())
				return cs.getUpdateCount();
			ResultSet rs = cs.getResultSet();
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				// Labels are lower-cased with the English locale so keys do not depend on the
				// default locale; columns sharing a label keep only the last value.
				for (int i = 1; i <= md.getColumnCount(); i++)
					row.put(md.getColumnLabel(i).toLowerCase(Locale.ENGLISH), DbUtil.read(rs, i));
				rows.add(row);
			}
			rs.close();
			return rows;
		} catch (SQLException e) {
			throw new IscBizException("存储过程调用失败：" + e.getMessage() + "\nSQL：" + a.sql, e);
		} finally {
			DbUtil.close(cs);
		}
	}
}
