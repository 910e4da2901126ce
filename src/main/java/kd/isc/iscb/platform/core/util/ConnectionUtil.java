/*
 * Opens a connection for the route named after '@' in a table name, or for ISCB when there is
 * none; e.g. "T_X@R2" uses "R2".
 */
package kd.isc.iscb.platform.core.util;

import java.sql.Connection;

import kd.bos.db.tx.TX;

public final class ConnectionUtil {

	private ConnectionUtil() {
	}

	/**
	 * 表所在数据库的只读连接, fullname 为 "TABLE" 或 "TABLE@路由"; 调用者关闭
	 */
	public static Connection getTableConnection(String fullname) {
		int i = fullname.indexOf('@');
		return TX.getConnection(i < 0 ? "ISCB" : fullname.substring(i + 1), true);
	}
}
