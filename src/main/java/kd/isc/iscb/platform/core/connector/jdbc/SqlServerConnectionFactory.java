/*
 * Builds SQL Server JDBC data sources from a connector config object. getURL turns server_ip,
 * server_port and sql_database into a URL, and createDataSource wraps it in a SQLServerDataSource
 * with a 30-second login timeout. getCacheKey adds the attr1 flag to the URL and credentials
 * because that flag changes the data source's settings. The class also supplies a probe query, a
 * TOP-based row limiter and the rule that only views and tables report metadata.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import java.sql.SQLException;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.type.SqlServerDbType;

public final class SqlServerConnectionFactory extends AbstractConnectionFactory {

	@Override
	protected String getURL(DynamicObject cfg) {
		String server = cfg.getString("server_ip");
		int port = cfg.getInt("server_port");
		String database = cfg.getString("sql_database");
		String url = "jdbc:sqlserver://" + server + ":" + port + "; DatabaseName=" + database;
		return url;
	}

	@Override
	protected DataSource createDataSource(String url, String user, String password, DynamicObject cfg) throws SQLException {
		SQLServerDataSource ods = new SQLServerDataSource();
		ods.setURL(url);
		ods.setUser(user);
		ods.setPassword(password);
		ods.setLoginTimeout(30);
		// Only the exact string "true" in attr1 turns on encryption, together with accepting the
		// server certificate as given; any other value leaves both unset.
		if ("true".equals(cfg.get("attr1"))) {
			ods.setEncrypt(true);
			ods.setTrustServerCertificate(true);
		}
		return ods;
	}

	@Override
	protected String getCacheKey(String url, String user, String password, DynamicObject cfg) {
		return url + ';' + user + ';' + password + ';' + cfg.get("attr1");
	}

	@Override
	protected String getTestSQL() {
		return "select 1";
	}

	@Override
	public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
		// Only an all-lower or all-upper "select" prefix is accepted, so "Select ..." throws. The
		// first six characters are replaced: "select a from t" with topN 5 becomes "SELECT TOP 5
		// a from t".
		if (sql.startsWith("select") || sql.startsWith("SELECT")) {
			return "SELECT TOP " + topN + " " + sql.substring("SELECT".length());
		}
		throw new IllegalArgumentException(sql);
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		// valueOf throws IllegalArgumentException when type names no MetaType constant.
		switch (MetaType.valueOf(type)) {
		case VIEW:
		case TABLE:
			return true;
		default:
			return false;
		}

	}

	@Override
	public DbType getDatabaseType() {
		return new SqlServerDbType();
	}

}
