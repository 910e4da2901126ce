/*
 * Builds Oracle thin-driver data sources and URLs from a DynamicObject configuration. It supplies
 * the Oracle dialect: a dual-based test query, ROWNUM row limiting and table or view metadata.
 * Read and connect timeouts come from attr1 and attr2, falling back to JVM system properties and
 * then fixed defaults. getCacheKey folds both attributes in, so configurations that differ only in
 * timeouts yield different keys.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.type.OracleDbType;
import kd.isc.iscb.util.dt.D;

import oracle.jdbc.pool.OracleDataSource;

public final class OracleConnectionFactory extends AbstractConnectionFactory {

	protected String getSchema(ConnectionWrapper cn) {
		String schema = D.s(cn.getConfig().get("user"));
		// 连接oracle获取的表,字段都是大写,这里强制转成大写
		return schema.toUpperCase();
	}

	@Override
	protected DataSource createDataSource(String url, String user, String password, DynamicObject cfg)
			throws SQLException {
		OracleDataSource ods = new OracleDataSource();
		ods.setURL(url);
		ods.setUser(user);
		ods.setPassword(password);
		ods.setLoginTimeout(30);
		// Both timeouts are passed to the driver as millisecond strings through connection
		// properties. remarksReporting makes the driver return table and column remarks in its
		// metadata.
		Properties properties = new Properties();
		properties.put("oracle.jdbc.ReadTimeout", getReadTimeout(cfg));
		properties.put("oracle.net.CONNECT_TIMEOUT", getConnectTimeout(cfg));
		properties.put("remarksReporting", "true");
		ods.setConnectionProperties(properties);
		return ods;
	}

	private String getReadTimeout(DynamicObject cfg) {
		// 读取超时时间, 单位毫秒
		final String READ_TIMEOUT_KEY = "attr1";
		String readTimeout = D.s(cfg.get(READ_TIMEOUT_KEY));
		if (readTimeout == null) {
			return getDefaultReadTimeout();
		}
		return readTimeout;
	}
	
	/**
	 * 默认读超时: 15分钟
	 */
	private String getDefaultReadTimeout() {
		// The JVM property isc_oracle_read_timeout, when set, replaces the 900000 ms default for
		// every configuration without attr1.
		return System.getProperty("isc_oracle_read_timeout", "900000");
	}


	private String getConnectTimeout(DynamicObject cfg) {
		// 连接超时时间, 单位毫秒
		final String CONNECT_TIMEOUT_KEY = "attr2";
		String connectTimeout = D.s(cfg.get(CONNECT_TIMEOUT_KEY));
		if (connectTimeout != null) {
			return connectTimeout;
		}
		return getDefaultConnectTimeout();
	}

	/**
	 * 默认连接超时: 6分钟
	 */
	private String getDefaultConnectTimeout() {
		// Likewise, isc_oracle_connect_timeout replaces the 360000 ms default whenever attr2 is
		// absent.
		return System.getProperty("isc_oracle_connect_timeout", "360000");
	}

	protected String getCacheKey(String url, String user, String password, DynamicObject cfg) {
		return url + ";" + user + ";" + password + ";" + cfg.get("attr1") + ";" + cfg.get("attr2");
	}

	@Override
	protected String getURL(DynamicObject cfg) {
		String server = cfg.getString("server_ip");
		int port = cfg.getInt("server_port");
		String service = cfg.getString("oracle_service");
		// A leading '/' selects the service-name form. /orcl gives
		// jdbc:oracle:thin:@//host:1521/orcl, while orcl gives the SID form
		// jdbc:oracle:thin:@host:1521:orcl.
		if (service.startsWith("/")) {
			return "jdbc:oracle:thin:@//" + server + ":" + port + "/" + service.substring(1);
		}
		return "jdbc:oracle:thin:@" + server + ":" + port + ":" + service;
	}

	@Override
	protected String getTestSQL() {
		return "select 1 from dual";
	}

	@Override
	public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
		// This uses the same case-sensitive prefix check as the other factories. topN 10 wraps the
		// query as SELECT*FROM (sql)X WHERE ROWNUM<=10.
		if (!sql.startsWith("select") && !sql.startsWith("SELECT")) {
			throw new IllegalArgumentException(sql);
		}
		return "SELECT*FROM (" + sql + ")X WHERE ROWNUM<=" + topN;
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		switch (MetaType.valueOf(type)) {
		case VIEW:
			return true;
		case TABLE:
			return true;
		default:
			return false;
		}
	}

	@Override
	public DbType getDatabaseType() {
		return new OracleDbType();
	}

}
