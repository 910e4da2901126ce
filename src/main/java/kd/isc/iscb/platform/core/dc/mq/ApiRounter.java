/*
 * Looks up the enabled API call definitions bound to one message-queue subscriber and caches them
 * per account. findApiInfos takes the current account's map from a named local memory cache,
 * creating an empty ConcurrentHashMap on first use. On a miss it queries the ISCB database and
 * stores the resulting list. clearCache drops the whole map for the current account, so the next
 * lookup reloads every subscriber. Both entry points read the account from RequestContext, so a
 * request context must be set.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.isc.iscb.platform.core.api.ApiInfo;
import kd.isc.iscb.util.dt.D;

public class ApiRounter {

	private static final LocalMemoryCache cache;
	
	static {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(360000);
		info.setMaxMemSize(512);
		
		CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
		// The cache is obtained by the name "ISC_MQ_API", so every caller asking for that name
		// shares the same per-account maps.
		cache = commonCacheFactory.$getOrCreateLocalMemoryCache("ISC_MQ_API", "bd", info );
	}
	
	public static void clearCache() {
		String accountId = RequestContext.get().getAccountId();
		cache.remove(accountId);
	}
	
	public static List<ApiInfo> findApiInfos(long subscriber) {
		Map<Long, List<ApiInfo>> routerMap = getRouterMap();

		List<ApiInfo> apiInfos = routerMap.get(subscriber);

		// Only a missing key triggers a load; a stored empty list counts as a hit, so subscribers
		// with no enabled rows are not queried again until clearCache.
		if (apiInfos == null) {
			apiInfos = loadRouterMap(subscriber);
			routerMap.put(subscriber, apiInfos);
		}
		return apiInfos;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Map<Long, List<ApiInfo>> getRouterMap() {
		String accountId = RequestContext.get().getAccountId();

		Map<Long, List<ApiInfo>> routerMap = (Map) cache.get(accountId);

		if (routerMap == null) {
			routerMap = new ConcurrentHashMap<>();
			cache.put(accountId, routerMap);
		}
		return routerMap;
	}

	private static List<ApiInfo> loadRouterMap(long subscriber) {
		String sql = "SELECT A.fapi_type,A.fapi,A.fcaller,A.fformat_script,A.fformat_script_tag"
				+ " FROM t_isc_capi_by_mq A"
				+ " INNER JOIN t_iscb_mq_subscriber B ON A.fsubscriber = B.fid"
				+ " WHERE  A.fenable = ? and B.fid=?";

		// The order of the values must match the placeholders: the string "1" filters A.fenable
		// and the subscriber id is bound to B.fid.
		Object[] params = { "1",subscriber};

		List<ApiInfo> apiInfoList = DB.query(DBRoute.of("ISCB"), sql, params, rs -> {
			List<ApiInfo> ret = new ArrayList<>(1);
			while (rs.next()) {
				ret.add(newApiInfo(rs));
			}

			return ret;
		});
		return apiInfoList;
	}

	/**
	 * Columns are read by position, so they must follow the SELECT order. The script column ending
	 * in _tag wins, and the plain script column is used only when D.s of the tag column gives
	 * null.
	 */
	private static ApiInfo newApiInfo(ResultSet rs) throws SQLException {
		String metaNumber = rs.getString(1);
		long apiId = rs.getLong(2);
		long callerId = rs.getLong(3);
		String formatScript = rs.getString(4);
		String formatScriptTag = rs.getString(5);
		String scriptStr = D.s(formatScriptTag);
		if(scriptStr == null) {
			scriptStr = D.s(formatScript);
		}
		return new ApiInfo(metaNumber, apiId, callerId, scriptStr);
	}
}
