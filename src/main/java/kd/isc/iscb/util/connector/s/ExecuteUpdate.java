package kd.isc.iscb.util.connector.s;

import java.sql.SQLException;

import javax.script.ScriptContext;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script function execute_update(cn, sql[, params[, types]]): runs an INSERT/UPDATE/DELETE and returns the number of
 * rows. Outside a caller's transaction the change is committed at once when the connection is not auto-commit.
 */
public class ExecuteUpdate implements NativeFunction {

	private final boolean inTransaction;

	/** @param inTransaction true when the caller commits (e.g. a target writer) */
	public ExecuteUpdate(boolean inTransaction) {
		this.inTransaction = inTransaction;
	}

	@Override
	public String name() {
		return "execute_update";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		SqlArgs a = new SqlArgs(name(), args);
		int n = DbUtil.executeUpdate(a.cn, a.sql, a.params, a.types);
		if (!inTransaction) {
			try {
				if (!a.cn.getAutoCommit())
					a.cn.commit();
			} catch (SQLException e) {
				throw new IscBizException("提交事务失败：" + e.getMessage(), e);
			}
		}
		return n;
	}
}
