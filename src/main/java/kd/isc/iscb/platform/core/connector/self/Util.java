/*
 * Groups connector helpers: a per-thread flag marking connector threads, a clamp of a config's
 * max_tps to a tenant threshold read from system properties, and removal of the @dbKey suffix from
 * a SQL statement's table name.
 */
package kd.isc.iscb.platform.core.connector.self;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

public class Util {

	public static boolean isConnectorThread() {
		return is_running.get() != null;
	}

	/**
	 * A thread counts as a connector thread while any value is set; passing false removes the
	 * entry rather than storing false.
	 */
	private static final ThreadLocal<Boolean> is_running = new ThreadLocal<Boolean>();

	public static void setConnectorThread(boolean b) {
		if (b) {
			Util.is_running.set(Boolean.TRUE);
		} else {
			is_running.remove();
		}
	}

	/**
	 * 解决平台动态参数设置大于最大阈值
	 */
	public static synchronized void setDynamicCfg(DynamicObject cfg) {
		String key = RequestContext.get().getTenantCode() + "_ISC_MAX_TPS_THRESHOLD";
		String threshold = System.getProperty(key);
		if (threshold != null) {
			int maxThreshold = D.i(threshold);
			int maxTPS = D.i(cfg.get("max_tps"));
			// With a threshold of 100, max_tps of 0 or 250 becomes 100 while 80 is kept; without
			// the property cfg is untouched.
			if (maxTPS <= 0) {
				cfg.set("max_tps",maxThreshold );
			} else {
				if (maxTPS > maxThreshold) {
					cfg.set("max_tps", maxThreshold);
				}
			}
		}
	}

	public static String translate(String sql) {
		String table_name = kd.isc.iscb.util.connector.server.Util.getTableName(sql);
		int i = table_name.indexOf('@');
		if (i < 0) {
			return sql;
		}
		int j = sql.indexOf(table_name);
		// Only the first occurrence of the table name in sql is cut, e.g. select * from t@db
		// becomes select * from t.
		return sql.substring(0, j) + table_name.substring(0, i) + sql.substring(j + table_name.length());
	}

}
