/*
 * Keeps a per-account in-memory index of event bindings read from t_isc_res_evt_bnd, so event
 * sources can find the triggers to notify without a database query. Two static maps share the
 * state. One holds, per account, the set of event-source types that have any binding. The other
 * maps a key built from account id, source type, source id or 'all', and action to its
 * EventRequest list. find returns nothing for an account until resetCache has run in it;
 * resetCacheFromMQ does the same rebuild on other nodes.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;

/**
 * 事件绑定信息的缓存
 * 根据事件源类型、事件源id和事件操作取到真正需要触发的内容
 */
public class HubEventBindingCache {

    private final static String T_ISC_RES_EVT_BND = "t_isc_res_evt_bnd";
    public final static String ALL = "all";

    /**
     * Maps account id to the source types bound in it; for an account missing here, needListen is
     * false and find returns an empty list.
     */
    private static Map<String, Set<String>> EVENT_SCHEMA_TYPE_CACHE = new ConcurrentHashMap<>();
    /**
     * Keys are joined without separators. For example, account 'A', type 'isc_service_flow', id 42
     * and action 'start' give 'Aisc_service_flow42start'.
     */
    private static Map<String, List<EventRequest>> EVENT_SCHEMA_CACHE = new ConcurrentHashMap<>();

    /**
     * 事件源类型即元数据编码
     * 判断是否需要监听事件
     *
     * @param evtSchemaType 事件源类型
     */
    public static boolean needListen(String evtSchemaType) {
        String accountId = RequestContext.get().getAccountId();
        Set<String> needListenTypes = EVENT_SCHEMA_TYPE_CACHE.get(accountId);
        return needListenTypes != null && needListenTypes.contains(evtSchemaType);
    }

    /**
     * 事件源类型即元数据编码
     * 给定一个事件源编码之后
     * 给定一个事件操作之后
     * 找到对应的事件上报信息
     */
    public static List<EventRequest> find(String evtSchemaType, long evtSchemaId, String action) {
        if (needListen(evtSchemaType)) {
            String accountId = RequestContext.get().getAccountId();
            String key = accountId + evtSchemaType + evtSchemaId + action;
            List<EventRequest> concrete = EVENT_SCHEMA_CACHE.get(key);
            // Bindings made with number 'all' are stored under ALL in place of the id and apply to
            // every source of the type.
            List<EventRequest> all = EVENT_SCHEMA_CACHE.get(accountId + evtSchemaType + ALL + action);
            if (all == null) {
                return concrete;
            }
            if (concrete == null) {
                return all;
            }
            // When both lists exist, a new list holds the id-specific requests first and then the
            // 'all' ones, so find does not change the cached lists.
            List<EventRequest> merged = new ArrayList<>(concrete);
            merged.addAll(all);
            return merged;
        }
        return Collections.emptyList();
    }

    /**
     * 重新加载当前账套的事件绑定缓存
     */
    public static synchronized void resetCache() {
        String accountId = RequestContext.get().getAccountId();
        // Old entries are removed before reading, so find sees no bindings for this account until
        // the new maps are published below.
        removeCacheByAccountId(accountId);
        Set<String> evtTypeSet = new HashSet<>(16);
        Map<String, List<EventRequest>> evtSchemaCache = new HashMap<>(16);
        ObjectReader<DataRow> reader = null;
        Connection cn = TX.getConnection("ISCB", true);
        try {
            String sql = "select fevents,frequired_fields,frequired_fields_tag,ftrigger_type,ftrigger,fevt_schema,fevt_schema_type,fall_evt_schema from t_isc_res_evt_bnd";
            reader = DbUtil.executeQuery(cn, sql, Collections.emptyList(), Collections.emptyList());
            for (DataRow row = (DataRow) reader.read(); row != null; row = (DataRow) reader.read()) {
                handleDataRow(accountId, evtTypeSet, evtSchemaCache, row);
            }
        } finally {
            DbUtil.close(reader);
            DbUtil.close(cn, false);
        }
        // The results are built in local collections and published only after reading ends; if the
        // query throws, nothing is published.
        EVENT_SCHEMA_TYPE_CACHE.put(accountId, evtTypeSet);
        EVENT_SCHEMA_CACHE.putAll(evtSchemaCache);
    }

    private static void clearCache(String accountId) {
        //当连接绑定/解绑事件时，需要重建前面的cache
        EVENT_SCHEMA_TYPE_CACHE.clear();
        EVENT_SCHEMA_CACHE.clear();
    }

    /**
     * 根据mq同步当前租户下RequestContext，同步cache
     */
    public static void resetCacheFromMQ(String accountId, String tenantId) {
        // The caller's context is saved and restored because resetCache takes the account id from
        // RequestContext.
        RequestContext current = RequestContext.get();
        try {
            RequestContext new_rc = ContextUtil.createRequestContext(accountId, tenantId);
            RequestContextCreator.restoreForMQ(new_rc);
            resetCache();
        } finally {
            if (current != null) RequestContextCreator.restoreForMQ(current);
        }
    }

    private static void removeCacheByAccountId(String accountId) {
        Iterator<String> iterator = EVENT_SCHEMA_CACHE.keySet().iterator();
        while (iterator.hasNext()) {
            String k = iterator.next();
            if (k.startsWith(accountId))
                iterator.remove();
        }
        EVENT_SCHEMA_TYPE_CACHE.remove(accountId);
    }

    private static void handleDataRow(String accountId, Set<String> evtTypeSet, Map<String, List<EventRequest>> evtSchemaCache, DataRow row) {
        String fevtSchemaType = D.s(row.get("fevt_schema_type"));
        // A row flagged for all sources uses ALL as the id part of the key, which matches the
        // second lookup in find.
        String fevtSchema = D.x(row.get("fall_evt_schema")) ? ALL : D.s(row.get("fevt_schema"));
        String prefix = accountId + fevtSchemaType + fevtSchema;
        String[] events = D.s(row.get("fevents")).split(",");
        //存储超过1000，会放入大字段中
        String frequiredFields = D.s(row.get("frequired_fields"));
        if (frequiredFields == null) {
            frequiredFields = D.s(row.get("frequired_fields_tag"));
        }
        String ftriggerType = D.s(row.get("ftrigger_type"));
        long ftrigger = D.l(row.get("ftrigger"));
        for (String event : events) {
            String key = prefix + D.s(event);
            List<EventRequest> list = evtSchemaCache.get(key);
            if (list == null) {
                list = new ArrayList<>(1);
                evtSchemaCache.put(key, list);
            }
            // The JSON is parsed once per event, so each EventRequest gets its own map.
            Map<String, Object> requiredFields = (Map<String, Object>) Json.toObject(frequiredFields);
            list.add(new EventRequest(ftriggerType, ftrigger, requiredFields));
        }
        // Registering the type here is what makes needListen true for it.
        evtTypeSet.add(fevtSchemaType);
    }
}
