/*
 * Connects to a database through a remote proxy instead of plain JDBC. Almost every operation
 * builds a fresh DatabaseProxyContext from the connection's config and hands the work to
 * RemoteSystem, so no per-call state is kept. create returns a wrapper around a new factory
 * instance bound to a context, and only such instances can answer getDatabaseType. The remote
 * database type string is fetched once per account and connection id, cached statically, and
 * mapped to a local DbType by substring match. Entity queries, business actions, data handlers and
 * service info throw UnsupportedOperationException. Data actions run locally through TableUtil
 * over a remote connection.
 */
package kd.isc.iscb.platform.core.connector.db_proxy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.HttpConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.connector.client.RemoteSystem;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.db.type.MySqlDbType;
import kd.isc.iscb.util.db.type.OracleDbType;
import kd.isc.iscb.util.db.type.PostgreSqlDbType;
import kd.isc.iscb.util.db.type.SqlServerDbType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public final class DatabaseProxyConnectionFactory implements JdbcConnectionFactory, HttpConnectionFactory {

	/**
	 * Set only by create on the factory instance it returns. On any other instance it stays null.
	 */
	private DatabaseProxyContext ctx;

	@Override
	public DbType getDatabaseType() {
		// Guards instances that create did not produce, since those have no context to look up the
		// type from.
		if (ctx == null)
			throw new NullPointerException("非法访问");

		String type = getDbType(ctx);
		return new DbTypeProxy(type);
	}

	/**
	 * Checks are made in the order mysql, oracle, sqlserver, postgre, and the first contains match
	 * wins. For example, "postgresql" selects PostgreSqlDbType. The match is case-sensitive, so
	 * "MySQL" would fall through to the exception.
	 */
	private DbType getDbType(String type) {

		if (type.contains("mysql")) {
			return new MySqlDbType();
		} else if (type.contains("oracle")) {
			return new OracleDbType();
		} else if (type.contains("sqlserver")) {
			return new SqlServerDbType();
		} else if (type.contains("postgre")) {
			return new PostgreSqlDbType();
		} else {
			throw new UnsupportedOperationException("不支持数据库类型：" + type);
		}
	}

	@Override
	public JdbcConnectionWrapper create(DynamicObject cfg) {
		DatabaseProxyContext ctx = new DatabaseProxyContext(cfg);
		// get Connection
		Connection cn = RemoteSystem.getConnection(ctx);
		// factory
		DatabaseProxyConnectionFactory dup = new DatabaseProxyConnectionFactory();
		// The returned wrapper carries this new, context-bound factory rather than the one create
		// was called on, whose ctx is left unchanged.
		dup.ctx = ctx;
		// wrapper
		return new JdbcConnectionWrapper(cn, dup, cfg);
	}

	@Override
	public boolean supportsTransaction() {
		return false;
	}

	@Override
	public Table getTable(JdbcConnectionWrapper cn, String table_name) {
		DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
		return RemoteSystem.getTable(ctx, table_name);
	}

	@Override
	public Map<String, Index> getIndexInfo(JdbcConnectionWrapper cn, String table_name) {
		DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
		return RemoteSystem.getIndexInfo(ctx, table_name);
	}

	@Override
	public void classify(JdbcConnectionWrapper cn, Table table, List<Map<String, Object>> rows,
			List<Column> judgeFields, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
		RemoteSystem.classify(ctx, table, judgeFields, rows, for_insert, for_update);
	}

	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
		return RemoteSystem.getMetaList(ctx);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
		RemoteSystem.test(ctx);
	}

	@Override
	public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
		DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
		return RemoteSystem.getEntityInfo(ctx, name);
	}

	@Override
	public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
		DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
		return RemoteSystem.getEnumInfo(ctx, name);
	}

	@Override
	public Map<String, Object> getTableInfo(JdbcConnectionWrapper cn, String table_name) {
		DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
		Map<String, Object> map = RemoteSystem.getTableInfo(ctx, table_name);
		// Events are listed only when the proxy version is 3.0 or above and the remote side
		// reports events as enabled. Otherwise an empty list is stored, so the events key is
		// always present.
		if (ctx.getVersion() >= 3.0 && RemoteSystem.isEventEnabled(ctx)) {
			map.put("events", createEvents());
		} else {
			map.put("events", Collections.emptyList());
		}
		return map;
	}

	@Override
	public void rePushEventData(ConnectionWrapper cn, List<Object> ids) {
		DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
		RemoteSystem.rePushEventData(ctx, ids);
	}

	@Override
	public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
		DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
		return RemoteSystem.topSQL(ctx, sql, topN);
	}

	@Override
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires,
			List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		throw new UnsupportedOperationException("数据库代理不支持实体。");
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data,
			Map<String, List<String>> judgeFields, List<String> actions, String proxy_user) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable,
			Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
		DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
		// Each call opens its own remote connection, and the finally block closes it even when
		// doAction throws.
		Connection rcn = RemoteSystem.getConnection(ctx);
		try {
			return TableUtil.doAction(rcn, data, mainTable, entryTables, judgeFields, actions);
		} finally {
			DbUtil.close(rcn);
		}
	}

	@Override
	public Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data,
			Map<String, List<String>> judgeFields, String proxy_user) {
		throw new UnsupportedOperationException("不支持数据处理类，请使用目标数据处理脚本实现所需功能。");
	}

	@Override
	public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId,
			String entity) {
		DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
		RemoteSystem.detachEvents(ctx, iscHub, type, triggerId, entity);
	}

	@Override
	public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId,
			String entity, String[] events, Map<String, Object> requires) {
		DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
		RemoteSystem.attachEvents(ctx, iscHub, type, triggerId, entity, events, requires);
	}

	@Override
	public char getQuot() {
		return '\"';
	}

	@Override
	public Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name) {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		// valueOf throws IllegalArgumentException for an unknown type name. Only VIEW and TABLE
		// report true. The name and connection are not consulted.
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
	public String netSpeedTest(ConnectionWrapper cn) {
		DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
		return RemoteSystem.netSpeedTest(ctx);
	}

	/**
	 * Builds two entries, insert with index "1" and update with index "2". Each entry is a
	 * HashMap, so key order inside an entry is unspecified.
	 */
	private List<?> createEvents() {
		List<Object> list = new ArrayList<>(2);
		Map<String, String> s = new HashMap<>(4);
		s.put("index", "1");
		s.put("name", "insert");
		s.put("label", "插入");
		list.add(s);

		Map<String, String> u = new HashMap<>(4);
		u.put("index", "2");
		u.put("name", "update");
		u.put("label", "更新");
		list.add(u);
		return list;
	}

	@Override
	public boolean supportsEvent() {
		return true;
	}

	@Override
	public String getHttpURL(DynamicObject dynamicObject) {
		String protocal = D.s(dynamicObject.getString("http_protocal"));
		if (protocal == null) {
			protocal = "http";
		}
		String url = protocal + "://" + dynamicObject.getString("server_ip") + ":" + dynamicObject.getString("server_port")
				+ "/isc/proxy";
		return url;
	}

	/**
	 * Forwards SQL dialect calls to the DbType chosen once at construction from the type string.
	 * The two big-query hooks throw instead, so a proxy connection cannot act as the source of a
	 * database copy.
	 */
	private final class DbTypeProxy implements DbType {
		private DbType dbType;

		private DbTypeProxy(String type) {
			dbType = getDbType(type);
		}

		@Override
		public String getDataType(Column c) {
			return dbType.getDataType(c);
		}

		@Override
		public String qualifyTableName(String tableName) {
			return dbType.qualifyTableName(tableName);
		}

		@Override
		public String qualifyColumnName(String columnName) {
			return dbType.qualifyColumnName(columnName);
		}

		@Override
		public char getQuotChar() {
			return dbType.getQuotChar();
		}

		public void setBigQuery(Connection src) throws SQLException {
			throw new UnsupportedOperationException("数据库代理不允许作为数据库复制的数据源。");
		}

		public void unsetBigQuery(Connection src) throws SQLException {
			throw new UnsupportedOperationException("数据库代理不允许作为数据库复制的数据源。");
		}

		@Override
		public String emtpyTableTestSQL(Table table) {
			return dbType.emtpyTableTestSQL(table);
		}

	}

	/**
	 * Maps account id to an inner map from connection config id to the remote type string. The
	 * outer map is keyed by account, so tenants never share entries.
	 */
	private static ConcurrentHashMap<String, ConcurrentHashMap<Long, String>> dbTypeCache = new ConcurrentHashMap<>();

	/**
	 * putIfAbsent followed by get makes concurrent first callers end up with the same inner map
	 * and the same stored type. RemoteSystem.getDbType is still evaluated by every racing caller,
	 * but only the first value stored is kept and returned.
	 */
	private static String getDbType(DatabaseProxyContext ctx) {
		String accountId = RequestContext.get().getAccountId();
		ConcurrentHashMap<Long, String> map = dbTypeCache.get(accountId);
		if (map == null) {
			dbTypeCache.putIfAbsent(accountId, new ConcurrentHashMap<Long, String>());
			map = dbTypeCache.get(accountId);
		}

		Long dbLink = ctx.getConfig().getLong("id");
		String dbType = map.get(dbLink);
		if (dbType == null) {
			map.putIfAbsent(dbLink, RemoteSystem.getDbType(ctx));
			dbType = map.get(dbLink);
		}
		return dbType;
	}

	/**
	 * Clears every account at once. The next getDatabaseType call then fetches the type from the
	 * proxy again.
	 */
	public static void clearDbTypeCache() {
		dbTypeCache.clear();
	}

	@Override
	public List<String> getTables(ConnectionWrapper cn) {
		DatabaseProxyContext ctx = new DatabaseProxyContext(cn.getConfig());
		return RemoteSystem.getTables(ctx);
	}
}
