/*
 * Resolves a message subscriber id to the ids of the enabled, message-triggered data copy triggers
 * linked to it. Results sit in a local memory cache that holds one map per account, keyed by
 * subscriber id. The database is queried on a subscriber's first lookup, and later lookups are
 * answered from memory while the cache entry lasts.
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

/**
 * 查找由消息订阅主题启动的数据集成启动方案。
 */
public class TriggerRouter {
	private static final LocalMemoryCache cache;

	static {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(360000);
		info.setMaxMemSize(512);
		cache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("ISC_MQ_DC", "bd", info);
	}

	public static List<Long> findTrigger(long subscriber, Map<String, Object> data) {
		Map<Long, List<Long>> routerMap = getRouterMap();
		List<Long> triggers = routerMap.get(subscriber);
		if (triggers == null) {
			triggers = loadTriggers(subscriber);
			// An empty result is cached as well, so a subscriber with no triggers is not queried
			// again.
			routerMap.put(subscriber, triggers);
		}
		return triggers;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Map<Long, List<Long>> getRouterMap() {
		String accountId = RequestContext.get().getAccountId();
		// Each account gets its own map, created on first use and stored back into the shared
		// cache under the account id.
		Map<Long, List<Long>> routerMap = (Map) cache.get(accountId);
		if (routerMap == null) {
			routerMap = new ReadLockFreeMap();
			cache.put(accountId, routerMap);
		}
		return routerMap;
	}

	private static List<Long> loadTriggers(long subscriber) {
		String sql = "SELECT A.fid FROM t_isc_data_copy_trigger A INNER JOIN t_iscb_mq_subscriber B ON A.fmq_subscriber = B.fid"
				+ " WHERE A.fenable = '1' AND A.ftrigger_type = 'mq' AND B.fid = ?";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// The subscriber id is bound as BIGINT, and the connection is closed in the finally
			// block whatever the query does.
			List<DataRow> list = DbUtil.executeList(cn, sql, Collections.singletonList(subscriber), Collections.singletonList(Types.BIGINT));
			List<Long> triggers = new ArrayList<>(list.size());
			for (DataRow row : list) {
				triggers.add(D.l(row.get("fid")));
			}
			return triggers;
		} finally {
			DbUtil.close(cn);
		}
	}
}
