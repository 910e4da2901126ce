/*
 * Maps a message-queue subscriber id to the ids of the enabled bill-data subscriptions tied to it,
 * caching the lists per account. findSubscriber takes the account's map from the "ISC_MQ_EE" local
 * memory cache, creating a ReadLockFreeMap on first use. On a miss it queries the ISCB database
 * and stores the list, even an empty one, so the query is not repeated. clearCache drops the
 * current account's map, so every later lookup reloads from the database.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class EntityEventRouter {
	private static final LocalMemoryCache cache;
	
	static {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(360000);
		info.setMaxMemSize(512);
		
		CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
		cache = commonCacheFactory.$getOrCreateLocalMemoryCache("ISC_MQ_EE", "bd", info );
	}
	
	public static List<Long> findSubscriber(long subscriber, Map<String, Object> data) {
		Map<Long, List<Long>> routerMap = getRouterMap();
		
		List<Long> subscribers = routerMap.get(subscriber);
		
		if(subscribers == null) {
			subscribers = loadSubscribers(subscriber);
			routerMap.put(subscriber, subscribers);
		}
		return subscribers;
	}
	
	public static void clearCache() {
		String accountId = RequestContext.get().getAccountId();
		cache.remove(accountId);
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static Map<Long, List<Long>> getRouterMap() {
		String accountId = RequestContext.get().getAccountId();
		
		// The map is keyed by the account id from RequestContext, so a request context is required
		// and each account sees only its own routes.
		Map<Long, List<Long>> routerMap = (Map) cache.get(accountId);
		
		if(routerMap == null) {
			routerMap = new ReadLockFreeMap();
			cache.put(accountId, routerMap);
		}
		return routerMap;
	}

	/**
	 * Takes a connection from TX.getConnection and closes it in finally, so it is released even
	 * when the query throws. The id is bound as BIGINT, and the list is sized to the row count.
	 */
	private static List<Long> loadSubscribers(long subscriberid) {
		String sql = "SELECT A.fid FROM t_iscb_mq_bill_data_sub A"
				+ " INNER JOIN t_iscb_mq_subscriber B ON A.fmessage_queue = B.fid"
				+ " WHERE A.fenable = '1' and B.fid=?";
		
		Connection cn = TX.getConnection("ISCB", true);
		
		try {
			List<DataRow> list = DbUtil.executeList(cn, 
					sql, Collections.singletonList(subscriberid), Collections.singletonList(Types.BIGINT));

			List<Long> subscribers = new ArrayList<>(list.size());
			for(DataRow row : list) {
				Long subscriber = D.l(row.get("fid"));
				subscribers.add(subscriber);
			}
			
			return subscribers;
		} finally {
			DbUtil.close(cn);
		}
	}
}
