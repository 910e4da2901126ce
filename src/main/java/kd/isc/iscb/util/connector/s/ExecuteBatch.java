/*
 * Runs one SQL statement as a JDBC batch for a script: SqlArgs parses the script arguments, each
 * parameter row passes through SqlArgs.list, and DbUtil.executeBatch runs them all, returning the
 * per-row update counts as a list.
 */
package kd.isc.iscb.util.connector.s;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptContext;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

/** Script function execute_batch(cn, sql, rows[, types]): runs the statement once per row of parameters. */
public class ExecuteBatch implements NativeFunction {

	@Override
	public String name() {
		return "execute_batch";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		SqlArgs a = new SqlArgs(name(), args);
		List<List<?>> rows = new ArrayList<List<?>>(a.params.size());
		for (Object row : a.params)
			rows.add(SqlArgs.list(row));
		List<Integer> counts = new ArrayList<Integer>(rows.size());
		for (int n : DbUtil.executeBatch(a.cn, a.sql, rows, a.types))
			counts.add(n);
		return counts;
	}
}
