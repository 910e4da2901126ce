/*
 * Turns connection configurations into live ConnectionWrapper objects, enforcing licensing and
 * per-link throughput limits and reporting errors in one form, and offers static shortcuts that
 * forward lookups to the wrapper's factory. Table schemas are cached in a shared local memory
 * cache keyed by table, link and account. A per-thread flag stack, filled by paired pushResLicense
 * and popResLicense calls, can bypass the license check.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Logger;
import kd.isc.iscb.util.misc.SimpleFC;

public class ConnectionManager {

	/**
	 * All threads and tenants share this cache, and entries are separated only by the account id
	 * in each key.
	 */
	private final static LocalMemoryCache cache;
	private static Log log = LogFactory.getLog(ConnectionManager.class);

	static {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(360000);
		info.setMaxMemSize(128);
		CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
		cache = commonCacheFactory.$getOrCreateLocalMemoryCache("ISC_TABLE_SCHEMA", "bd", info);
		DbUtil.setLogger(new Logger() {
			@Override
			public void error(String message, Throwable e) {
				log.warn(message, e);
			}
		});
	}

	public static void checkConnection(DynamicObject dataSource) {
		if (dataSource.get("dblink") == null) {
			throw new IscBizException("数据源“" + dataSource.get("name") + "”（" + dataSource.get("number") + "）没有配置连接，请前往“数据源”管理列表选择系统连接。");
		}
	}

	public static ConnectionWrapper getConnection(long dbLink) {

		// A zero id means the data source has no connection chosen, so this fails before any
		// config lookup.
		if(D.l(dbLink) == 0){
			throw new IllegalArgumentException("数据源管理的系统连接为空，请前往连接管理-数据源管理，修改数据源选择系统连接。");
		}

		DynamicObject cfg = ConnectionConfig.getConfig(dbLink);
		String name = cfg.getString("name");
		String number = cfg.getString("number");
		String type = cfg.getString("database_type");
		// The license is checked only when no thread-local bypass is active, and the exception's
		// stack trace is emptied before it is thrown.
		if (!hasResLicense() && !IscLicenseUtil.hasLicense(dbLink, name, number, type)) {
			IscLicenseUtil.printTenantLicenseInfo();
			IscBizException e = ConnectorError.SYS_LICENSE_NOT_READY.create(name, number);
			e.setStackTrace(new StackTraceElement[0]);
			throw e;
		}
		try {
			ConnectionFactory factory = DatabaseType.get(type);
			// Limits are registered on every call, before the wrapper is built.
			setMaxTPS(cfg);
			return factory.create(cfg);
		} catch (IscBizException e) {
			ConnectionWrapper.rewrite(e, cfg);
			throw e;
		} catch (Exception e) {
			// For dbLink 42 the pattern is "[ID=42,Type=isc_database_link]", and a failure message
			// containing it is reported as a missing connection configuration rather than as a
			// connection failure.
			String pattern = "[ID=" + dbLink + ",Type=isc_database_link]";
			if(e.getMessage() != null && e.getMessage().contains(pattern)){
				throw new IllegalArgumentException("数据源的连接配置不存在，请检查数据源！", e);
			}
			IscBizException err = ConnectorError.CONNECTION_FAILURE.create(e, name, number, e.getMessage());
			ConnectionWrapper.rewrite(err, cfg);
			throw err;
		}
	}

	private static void setMaxTPS(DynamicObject cfg) {
		int maxTPS = D.i(cfg.get("max_tps"));
		// A zero or negative max_tps leaves limits untouched, while a positive value is applied
		// both to the server ip and port and to the config id.
		if (maxTPS > 0) {
			String ip = D.s(cfg.get("server_ip"));
			int port = D.i(cfg.get("server_port"));
			SimpleFC.setMaxTPS(ip, port, maxTPS);
			SimpleFC.setMaxTPS(cfg.getLong("id"), maxTPS);
		}
	}

	public static Table getTable(ConnectionWrapper cn, String table_name) {
		DynamicObject cfg = cn.getConfig();
		Object id = cfg == null ? "null" : cfg.get("id");
		// For table t_order, link id 42 and account 7 the key is "t_order.42@7", and a wrapper
		// without a config uses the literal "null" as its id.
		String key = table_name + "." + id + '@' + RequestContext.get().getAccountId();
		Table table = (Table) cache.get(key);
		if (table == null) {
			table = cn.getTable(table_name);
			// Later hits skip cn.getTable until the entry is evicted or clearTableCache runs.
			cache.put(key, table);
		}
		return table;
	}

	public static void clearTableCache() {
		// Drops cached schemas for every account and link, not just the caller's.
		cache.clear();
	}

	public static Map<String, Index> GetIndexInfo(ConnectionWrapper cn, String table_name) {
		return cn.getIndexInfo(table_name);
	}

	public static Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		ConnectionFactory factory = cn.getFactory();
		return factory.getMetaList(cn);
	}
	
	public static Map<String, Object> getEnum(ConnectionWrapper cn, String name) {
		ConnectionFactory factory = cn.getFactory();
		return factory.getEnumInfo(cn, name);
	}

	public static ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, String... fields) {
		// Each requested field maps to 1, and the query runs with no filter and no ordering.
		Map<String, Object> requires = new HashMap<>(fields.length);
		for (String field : fields) {
			requires.put(field, 1);
		}
		ConnectionFactory factory = cn.getFactory();
		return factory.query(cn, entity, requires, Collections.<Map<String, Object>> emptyList(), Collections.<Map<String, String>> emptyList());
	}

	public static ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		ConnectionFactory factory = cn.getFactory();
		return factory.query(cn, entity, requires, filter, orderBy);
	}

	public static List<Map<String, Object>> getEntity(ConnectionWrapper cn, String name) {
		ConnectionFactory factory = cn.getFactory();
		return factory.getEntityInfo(cn, name);
	}

	public static List<Map<String, Object>> getEventSrc(ConnectionWrapper cn, String name) {
		ConnectionFactory factory = cn.getFactory();
		return factory.getEventSrcInfo(cn, name);
	}

	public static Map<String, Object> getTableInfo(ConnectionWrapper cn, String name) {
		return cn.getTableInfo(name);
	}

	public static Map<String, Object> getService(ConnectionWrapper cn, String service_name) {
		ConnectionFactory factory = cn.getFactory();
		return factory.getServiceInfo(cn, service_name);
	}
	
	public static List<Map<String, Object>> getServiceX(ConnectionWrapper cn, String service_name) {
		ConnectionFactory factory = cn.getFactory();
		return factory.getServiceInfoX(cn, service_name);
	}

	public static void test(long dbLink) {
		// Pushing true lets a connection test proceed without a resource license, and the outer
		// finally pops the flag even when getConnection or test throws.
		pushResLicense(true);
		try {
			ConnectionWrapper cn = getConnection(dbLink);
			try {
				cn.getFactory().test(cn);
			} finally {
				cn.close();
			}
		} finally {
			popResLicense();
		}
	}

	/**
	 * This stack of bypass flags per thread is either absent or non-empty, because popResLicense
	 * removes it once it is emptied.
	 */
	private static final ThreadLocal<LinkedList<Boolean>> resLicense = new ThreadLocal<>();

	private static boolean hasResLicense() {
		LinkedList<Boolean> stack = resLicense.get();
		if (stack == null)
			return false;
		// With one entry, its value decides; with several, any true entry grants the bypass, so
		// push(false) then push(true) gives true, as does push(true) then push(false).
		if (stack.size() == 1)
			return stack.peek();
		for (boolean b : stack) {
			if (b)
				return true;
		}
		return false;
	}

	public static void pushResLicense(boolean valid) {
		LinkedList<Boolean> stack = resLicense.get();
		if (stack == null) {
			stack = new LinkedList<>();
			resLicense.set(stack);
		}
		stack.push(valid);
	}

	public static void popResLicense() {
		LinkedList<Boolean> stack = resLicense.get();
		if (stack != null) {
			stack.pop();
			if (stack.isEmpty())
				resLicense.remove();
		}
	}
	
}
