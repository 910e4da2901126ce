/*
 * Maps a subscription id to the ids of enabled service flows started by MESSAGE whose subscriber
 * is that id. The results are kept in a local memory cache holding one map per account.
 * findServiceFlow reads the current account's map and queries the database on a miss. clearCache
 * drops the whole map for the current account, so later lookups reload from the database.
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
 * @Description： 流程路由，通过订阅主题查找到对应的流程模版id
 */
public class ServiceFlowRouter {

	private static final LocalMemoryCache cache;

    static {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(360000);
        info.setMaxMemSize(512);
        CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
        cache = commonCacheFactory.$getOrCreateLocalMemoryCache("ISC_MQ_SF", "bd", info);
    }

    public static List<Long> findServiceFlow(long mqId, Map<String, Object> data) {
    	Map<Long, List<Long>> routerMap = getRouterMap();
    	// A miss is null only for an id never looked up. An empty result is stored as an empty
    	// list, so subscriptions without flows do not query the database again.
    	List<Long> sfIds = routerMap.get(mqId);
        if (sfIds == null) {
            sfIds = loadRouterMap(mqId);
            routerMap.put(mqId, sfIds);
        }

        return sfIds;
    }
    
    /**
     * 清除当前账套的路由缓存
     */
    public static void clearCache() {
        String accountId = RequestContext.get().getAccountId();
        cache.remove(new String[]{accountId});
    }
    private static Map<Long, List<Long>> getRouterMap() {
        String accountId = RequestContext.get().getAccountId();
        // Each account has its own map, so flows of one account are never routed for another.
        Map<Long, List<Long>> routerMap = (Map<Long, List<Long>>) cache.get(accountId);
        if (routerMap == null) {
        	// The new map is stored right away, so entries added by findServiceFlow after this
        	// point land in the cached instance.
        	routerMap = new ReadLockFreeMap();
            cache.put(accountId, routerMap);
        }

        return routerMap;
    }

    /**
     * 通过主题id查询 订阅主题对应的流程进行处理
     */
    private static List<Long> loadRouterMap(long mqId) {
        String sql = "SELECT A.fid FROM t_isc_service_flow A "
        		+ "INNER JOIN t_iscb_mq_subscriber B ON A.fmq_subscriber = B.fid "
        		+ "WHERE A.finit_mode = 'MESSAGE' and A.fenable = '1' and A.fmq_subscriber=?";
        // Opens the ISCB connection in the mode selected by true and closes it in finally. The
        // query runs in its own connection.
        Connection cn = TX.getConnection("ISCB", true);

        try {
            List<DataRow> list = DbUtil.executeList(cn, sql, Collections.singletonList(mqId), Collections.singletonList(Types.BIGINT));
            List<Long> sfIds = new ArrayList(list.size());

            for (DataRow row : list) {
                Long sfId = D.l(row.get("fid"));
                sfIds.add(sfId);
            }

            return sfIds;
        } finally {
            DbUtil.close(cn);
        }
    }
  
}
