/*
 * Builds MySQL data sources and connection URLs from a DynamicObject connection configuration. It
 * also supplies the MySQL dialect used by AbstractConnectionFactory: backtick quoting, a test
 * query, row-limited wrapping of select statements and the metadata types offered. getURL appends
 * the charset before the time zone, and getTimezone relies on that order to choose between '?' and
 * '&'.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import com.mysql.cj.jdbc.MysqlDataSource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.type.MySqlDbType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public final class MySqlConnectionFactory extends AbstractConnectionFactory {

	@Override
	protected DataSource createDataSource(String url, String user, String password) throws SQLException {
		MysqlDataSource ods = new MysqlDataSource();
		ods.setURL(url);
		ods.setUser(user);
		ods.setPassword(password);
		ods.setUseCursorFetch(true);
		// The login timeout is in seconds (30). The socket timeout of 1800000 ms lets a single
		// read wait up to 30 minutes.
		ods.setLoginTimeout(30);
		ods.setUseInformationSchema(true);
		ods.setSocketTimeout(1800000);
		return ods;
	}

	@Override
	protected String getURL(DynamicObject cfg) {
		String server = cfg.getString("server_ip");
		int port = cfg.getInt("server_port");
		String database = cfg.getString("sql_database");

		String url = "jdbc:mysql://" + server + ":" + port + "/" + database;
		url = getCharset( cfg, url );
		url = getTimezone( cfg, url );
		return url;
	}


	private String getTimezone( DynamicObject cfg, String url ) {
		String serverTimezone = D.s(cfg.getString("attr1"));
		if ( serverTimezone != null ) {
			if ( url.contains("?") ) {
				// The charset value is appended unencoded, so it can carry further parameters. If
				// it already sets serverTimezone, a value in attr1 is rejected rather than added
				// as a duplicate parameter.
				if ( url.contains("serverTimezone=") ) {
					throw new IscBizException("字符集设置值中已经包含时区信息，不能重复设置时区。");
				} else {
					url = url + "&serverTimezone=" + encode(serverTimezone);
				}
			} else {
				url = url + "?serverTimezone=" + encode(serverTimezone);
			}
		}
		return url;
	}


	private String getCharset( DynamicObject cfg, String url ) {
		String charset = D.s(cfg.getString("charset"));
		if ( charset != null ) {
			url += "?characterEncoding=" + charset;
		}
		return url;
	}

	private String encode( String serverTimezone ) {
        try {
            return URLEncoder.encode( serverTimezone, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            throw D.e(e);
        }
    }

	@Override
	public char getQuot() {
		return '`';
	}

	@Override
	protected String getTestSQL() {
		return "select 1";
	}

	@Override
	public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
		// The prefix check is case-sensitive and does not trim, so 'Select' or leading whitespace
		// is rejected. topN 10 yields SELECT*FROM (sql)X LIMIT 0,10.
		if (!sql.startsWith("select") && !sql.startsWith("SELECT")) {
			throw new IllegalArgumentException(sql);
		}
		return "SELECT*FROM (" + sql + ")X LIMIT 0," + topN;
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		// MetaType.valueOf throws IllegalArgumentException for a type name that is not an enum
		// constant; only VIEW and TABLE report metadata.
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
		return new MySqlDbType();
	}

}
