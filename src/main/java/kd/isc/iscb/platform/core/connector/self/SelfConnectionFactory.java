/*
 * Connects the integration platform to the platform it runs on, through the JdbcConnectionFactory
 * contract. create wraps a SelfConnection in a JdbcConnectionWrapper, and most wrapper-taking
 * methods first call ensureFluidControl on that wrapper and then hand off to static helpers for
 * metadata, queries, data and business actions, events, services, attachments and workflows. Many
 * of them catch a failure, pass it to ConnectionWrapper.rewrite with the wrapper, and rethrow it.
 * Public static twins of getTable, callDataHandler, doBizAction, doBatchBizAction and
 * invokeService do the same work without a wrapper and without fluid control.
 */
package kd.isc.iscb.platform.core.connector.self;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.WorkflowInfo;
import kd.isc.iscb.platform.core.connector.self.serviceEvent.ServiceEventFactory;
import kd.isc.iscb.platform.core.params.MicroService;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ConnectionUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.connector.server.TargetDataHandler;
import kd.isc.iscb.util.connector.server.e.GetIndexInfo;
import kd.isc.iscb.util.connector.server.e.GetTable;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Has no instance fields, so one instance can serve every wrapper it creates; the local work runs
 * on a fresh SelfConnection or through static helpers.
 */
public final class SelfConnectionFactory implements JdbcConnectionFactory {

    /**
     * Hands cfg to Util before building the wrapper, so that call comes before the SelfConnection
     * is created.
     */
    @Override
    public JdbcConnectionWrapper create(DynamicObject cfg) {
        Util.setDynamicCfg(cfg);
        return new JdbcConnectionWrapper(new SelfConnection(), this, cfg);
    }

    /**
     * Does no check, so testing any wrapper returns without error.
     */
    @Override
    public void test(ConnectionWrapper cn) {
    }

    @Override
    public boolean supportsTransaction() {
        return false;
    }

    /**
     * Runs the classification on its own SelfConnection, not on the wrapper's connection, and
     * closes it in finally whether or not classification fails. A failure is passed to
     * ConnectionWrapper.rewrite with cn, and then the same exception is rethrown.
     */
    @Override
    public void classify(JdbcConnectionWrapper cn, Table table, List<Map<String, Object>> rows, List<Column> judgeFields, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
        // Fluid control on the wrapper comes before any local connection is opened.
        cn.ensureFluidControl();
        SelfConnection lcn = new SelfConnection();
        try {
            kd.isc.iscb.platform.core.connector.jdbc.Util.classify(lcn, table, rows, judgeFields, for_insert, for_update);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        } finally {
            DbUtil.close(lcn);
        }
    }

    @Override
    public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        cn.ensureFluidControl();
        return MetaList.get();
    }

    /**
     * Checks fluid control on the wrapper, then uses the static lookup below.
     */
    @Override
    public Table getTable(JdbcConnectionWrapper vcn, final String fullname) {
        vcn.ensureFluidControl();
        return getTable(fullname);
    }

    /**
     * The part of fullname before the first '@' is the table name, while the whole fullname picks
     * the connection and names the result. For example "t_a@r1" reads metadata for "t_a" and
     * returns a Table named "t_a@r1". The quote character is a space, the same one getQuot
     * returns. A SQLException becomes META_QUERY_FAILURE, and the connection is closed in every
     * case.
     */
    public static Table getTable(final String fullname) {
        final Connection cn = ConnectionUtil.getTableConnection(fullname);
        try {
            DatabaseMetaData meta = cn.getMetaData();
            String catalog = cn.getCatalog();
            String schema = Table.getSchema(meta);
            int i = fullname.indexOf('@');
            String table_name = i < 0 ? fullname : fullname.substring(0, i);
            List<Map<String, Object>> fields = GetTable.getTableFields(meta, table_name, catalog, schema);
            List<String> pks = GetTable.getPrimaryKeyFields(meta, table_name, catalog, schema);
            return new Table(fullname, ' ', fields, pks);
        } catch (SQLException e) {
            throw DatabaseError.META_QUERY_FAILURE.wrap(e);
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * Uses the same '@' split as getTable. There is no catch here, so failures reach the caller
     * without being passed to rewrite.
     */
    @Override
    public Map<String, Index> getIndexInfo(JdbcConnectionWrapper vcn, String fullname) {
        vcn.ensureFluidControl();
        Connection cn = ConnectionUtil.getTableConnection(fullname);
        try {
            int i = fullname.indexOf('@');
            String table_name = i < 0 ? fullname : fullname.substring(0, i);
            Map<String, Object> indices = GetIndexInfo.get(cn, table_name);
            Map<String, Index> data = new HashMap<>(indices.size());
            for (Map.Entry<String, Object> entry : indices.entrySet()) {

                // Each raw value is cast to a map before it is wrapped as an Index, so a value of
                // any other kind throws ClassCastException.
                data.put(entry.getKey(), new Index((Map<String, Object>) entry.getValue()));
            }
            return data;
        } finally {
            DbUtil.close(cn);
        }

    }

    @Override
    public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
        cn.ensureFluidControl();
        return EntityInfo.getEntityInfoList(name);
    }

    @Override
    public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
        cn.ensureFluidControl();
        return EnumInfo.get(name);
    }

    @Override
    public Map<String, Object> getTableInfo(JdbcConnectionWrapper cn, String name) {
        cn.ensureFluidControl();
        return TableInfo.get(name);
    }

    /**
     * Only a failure while the reader is being created gets rewritten; errors raised later, while
     * the caller reads rows, are outside this try.
     */
    @Override
    public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
        cn.ensureFluidControl();
        try {
            return RetrieveData.get(entity, requires, filter, orderBy);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }
    }

    /**
     * Takes the table name from the SQL text and opens the matching connection. Any failure,
     * including a parse failure, goes through D.e.
     */
    static Connection getConnection(String sql) {
        try {
            String table_name = kd.isc.iscb.util.connector.server.Util.getTableName(sql);
            return ConnectionUtil.getTableConnection(table_name);
        } catch (Exception e) {
            throw D.e(e);
        }
    }

    /**
     * Like classify, it works on a private SelfConnection that is closed in finally.
     */
    @Override
    public Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
        cn.ensureFluidControl();
        Connection lcn = new SelfConnection();
        try {
            return DoDataAction.execute(lcn, data, mainTable, entryTables, judgeFields, actions);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        } finally {
            DbUtil.close(lcn);
        }
    }

    @Override
    public Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data, Map<String, List<String>> judgeFields, String proxy_user) {
        cn.ensureFluidControl();
        try {
            return callDataHandler(targetDataHandler, data, judgeFields, proxy_user);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }

    }

    /**
     * Marks the thread as a connector thread for the whole call and clears the mark in finally,
     * even on failure. With a non-empty proxy_user, the handler runs under a new RequestContext,
     * and the original one is restored only if a new one was installed. A name starting with
     * "msvc" invokes a microservice with a single map holding the data and judgeFields, and
     * proxy_user is not passed on that path. Any other name is built by reflection and must be a
     * TargetDataHandler.
     */
    public static Response callDataHandler(String targetDataHandler, Map<String, Object> data, Map<String, List<String>> judgeFields, String proxy_user) {
        try {
            Util.setConnectorThread(true);
            RequestContext current = RequestContext.get();
            RequestContext new_rc = null;
            try {
                if (!StringUtil.isEmpty(proxy_user)) {
                    // 使用代理用户创建RC
                    new_rc = ProxyUserUtil.createRequestContext(current, proxy_user);
                    RequestContextCreator.restoreForMQ(new_rc);
                }
                if (targetDataHandler.startsWith("msvc")) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("data", data);
                    params.put("judgeFields", judgeFields);
                    Object result = invokeService(targetDataHandler, new Object[]{params});
                    return getResponse(result);
                }
                TargetDataHandler h = (TargetDataHandler) ReflectionUtil.newInstance(targetDataHandler);
                return h.exec(new SelfContext(), data, judgeFields, proxy_user);
            } finally {
                if (new_rc != null) {
                    // 恢复成当前正在处理的RC
                    RequestContextCreator.restoreForMQ(current);
                }
            }
        } finally {
            Util.setConnectorThread(false);
        }

    }

    /**
     * A null result gives the same two-argument Response used below for errors, with "null" as
     * both values. A Map is used as is; anything else is parsed from its toString as a JSON
     * object. When errorMessage is null, the id and type give a success. For example, {"id":"100"}
     * has no type, so getSaveDataType gets null and returns UNKNOWN.
     */
    private static Response getResponse(Object result) {
        if (result == null) {
            return new Response("null", "null");
        }
        Map<String, Object> response = result instanceof Map ? (Map<String, Object>) result
                : (Map<String, Object>) JSON.parseObject(result.toString(),
                new TypeReference<Map<String, Object>>() {
                },
                new Feature[0]);
        String error = D.s(response.get("errorMessage"));
        if (error == null) {
            return new Response(D.s(response.get("id")), getSaveDataType(D.s(response.get("type"))), null);
        }
        return new Response(D.s(response.get("id")), error);
    }

    /**
     * valueOf throws on null or on a name that is not a constant; any such failure maps to UNKNOWN
     * instead of propagating.
     */
    private static SaveDataType getSaveDataType(String type) {
        try {
            return SaveDataType.valueOf(type);
        } catch (Exception e) {
            return SaveDataType.UNKNOWN;
        }
    }


    /**
     * Passes an empty immutable map of target-action parameters to the full overload.
     */
    @Override
    public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, String proxy_user) {
        return doBizAction(cn, entity, data, judgeFields, actions, Collections.<String, Object>emptyMap(), proxy_user);

    }

    @Override
    public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions,
                                Map<String, Object> targetActionParams, String proxy_user) {

        cn.ensureFluidControl();
        try {
            return doBizAction(entity, data, judgeFields, actions, targetActionParams, proxy_user);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }

    }

    /**
     * Sets the connector-thread flag around DoBizAction.execute and clears it in finally, matching
     * callDataHandler.
     */
    public static Response doBizAction(String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions,
                                       Map<String, Object> targetActionParams, String proxy_user) {
        try {
            Util.setConnectorThread(true);
            return DoBizAction.execute(entity, data, judgeFields, actions, targetActionParams, proxy_user);
        } finally {
            Util.setConnectorThread(false);
        }
    }

    /**
     * Uses an empty immutable parameter map, as the single-record overload does.
     */
    @Override
    public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> batch, String pk,
                                           Map<String, List<String>> judgeFields, String action, String proxy_user) {
        return doBatchBizAction(cn, entity, batch, pk, judgeFields, action, Collections.<String, Object>emptyMap(), proxy_user);
    }

    @Override
    public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields,
                                           String action, Map<String, Object> targetActionParams, String proxy_user) {
        cn.ensureFluidControl();
        try {
            return doBatchBizAction(entity, batch, pk, judgeFields, action, targetActionParams, proxy_user);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }
    }

    public static List<Response> doBatchBizAction(String entity, List<Map<String, Object>> batch, String pk,
                                                  Map<String, List<String>> judgeFields, String action, Map<String, Object> targetActionParams, String proxy_user) {

        try {
            Util.setConnectorThread(true);
            // The batch API takes a list of actions, so the one action is wrapped in a singleton
            // list.
            return DoBizAction.batchExecute(entity, batch, pk, judgeFields, Collections.singletonList(action), targetActionParams, proxy_user);
        } finally {
            Util.setConnectorThread(false);
        }
    }

    @Override
    public boolean supportsBizBatchAction(ConnectionWrapper cn) {
        return true;
    }

    @Override
    public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity) {
        cn.ensureFluidControl();
        Connection lcn = new SelfConnection();
        try {
            // Passes the fixed hub name "{self}"; the iscHub argument is not used.
            EventUtil.detachEvents(lcn, "{self}", type, triggerId, entity);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        } finally {
            DbUtil.close(lcn);
        }
    }

    @Override
    public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity, String[] events, Map<String, Object> requires) {
        cn.ensureFluidControl();
        Connection lcn = new SelfConnection();
        try {
            // Same "{self}" hub and private-connection pattern as detachEvents.
            EventUtil.attachEvents(lcn, "{self}", type, triggerId, entity, events, requires);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        } finally {
            DbUtil.close(lcn);
        }
    }

    /**
     * The prefix check is case-sensitive and only matches all-lower or all-upper "select"; "Select
     * ..." throws IllegalArgumentException with the SQL as message. The first six characters are
     * replaced. For example "select a from t" with topN 10 gives "SELECT TOP 10  a from t", with
     * two spaces because the rest keeps its leading space.
     */
    @Override
    public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
        if (sql.startsWith("select") || sql.startsWith("SELECT")) {
            return "SELECT TOP " + topN + " " + sql.substring("SELECT".length());
        }
        throw new IllegalArgumentException(sql);
    }

    @Override
    public char getQuot() {
        return ' ';
    }

    @Override
    public Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name) {
        cn.ensureFluidControl();
        return ServiceInfo.get(service_name);
    }

    @Override
    public List<Map<String, Object>> getServiceInfoX(ConnectionWrapper cn, String service_name) {
        cn.ensureFluidControl();
        return ServiceInfo.getX(service_name);
    }


    @Override
    public boolean supportsEvent() {
        return true;
    }


    /**
     * 重新推送给定Ids的事件数据
     */
    @Override
    public void rePushEventData(ConnectionWrapper cn, List<Object> ids) {
        // A null or empty list returns at once, before fluid control and without opening a
        // connection. Otherwise, repush runs first and PushDataJobHandler is told data arrived
        // only after it succeeds. Exceptions here are not rewritten.
        if (CollectionUtils.isEmpty(ids))
            return;
        cn.ensureFluidControl();
        Connection lcn = new SelfConnection();
        try {
            EventBindingUtil.repush(lcn, ids);
            PushDataJobHandler.dataArrived();
        } finally {
            DbUtil.close(lcn);
        }

    }

    @Override
    public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
        // valueOf throws IllegalArgumentException for a name that is not a MetaType. The five
        // listed kinds return true and every other constant returns false.
        switch (MetaType.valueOf(type)) {
            case ENTITY:
            case ENUM:
            case TABLE:
            case VIEW:
            case SERVICE:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void raiseEvent(ConnectionWrapper cn, String handler, Map<String, Object> data) {
        // 发布到微服务,发布到mq
        if (D.s(handler) == null) {
            throw new IllegalArgumentException("未定义事件处理器!");
        }
        cn.ensureFluidControl();
        try {
            if (handler.startsWith("msvc://")) {
                invokeService(handler, new Object[]{data});
            } else {
                String[] mqHandler = handler.split("\\.");
                if (mqHandler.length != 2) {
                    throw new IllegalArgumentException("发布到苍穹的消息队列名称的格式不正确，应为region.queue_name形式。");
                }
                MessagePublisher pub = MQFactory.get().createSimplePublisher(mqHandler[0], mqHandler[1]);
                try {
                    pub.publish(data);
                } finally {
                    pub.close();
                }
            }
        } catch (Exception e) {
            // Every failure in the try is wrapped, including the format error above, so callers
            // always get an IscBizException naming the handler.
            IscBizException bizException = new IscBizException("调用苍穹端[任务编排->事件处理]失败，事件处理器：" + handler + "，原因：" + e.getMessage(), e);
            ConnectionWrapper.rewrite(bizException, cn);
            throw bizException;
        }
    }

    @Override
    public Object callService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxyUser) {
        cn.ensureFluidControl();
        RequestContext current = RequestContext.get();
        RequestContext new_rc = null;
        try {
            new_rc = ContextUtil.restoreAndGetContext(current, proxyUser);
            if (service.startsWith("wfevent://") || service.startsWith("account_event://")) {
                return ServiceEventFactory.create(service).invokeEvent(params);
            } else {
                Assert.isTrue(service.startsWith("mservice://") || service.startsWith("xapi://"),
                        "微服务URL参数不正确，应以 mservice:// 开头（通过集成对象定义）或 xapi://开头（通过外部API定义）");
                Object[] values = castParams(cn, service, params);
                return invokeService(service, values);
            }
        } catch (Exception e) {
            IscBizException bizException = new IscBizException("调用微服务" + service + "失败，原因：" + e.getMessage(), e);
            ConnectionWrapper.rewrite(bizException, cn);
            throw bizException;
        } finally {
            if (new_rc != null) {
                // 恢复成当前正在处理的RC
                RequestContextCreator.restoreForMQ(current);
            }
        }
    }

    /**
     * A cloud id of "bos" uses the BOS dispatch, which takes no cloud id. Otherwise ISV services
     * and business services use different dispatch calls, and both pass the cloud id.
     */
    public static Object invokeService(String service, Object[] params) {
        MicroService s = ServiceInfo.parseService(service);
        if ("bos".equals(s.getCloudId())) {
            return DispatchServiceHelper.invokeBOSService(s.getAppId(), s.getServiceName(), s.getMethodName(), params);
        } else {
            if (s.isIsv()) {
                return DispatchServiceHelper.invokeService(s.getCloudId(), s.getAppId(), s.getServiceName(), s.getMethodName(), params);
            }
            return DispatchServiceHelper.invokeBizService(s.getCloudId(), s.getAppId(), s.getServiceName(), s.getMethodName(), params);
        }
    }

    /**
     * Without a config, or for an xapi service, arguments are the map's values in iteration order
     * with "$action" removed; the copy keeps the caller's map unchanged. Otherwise the service's
     * metadata record is found by this connection's config id, its full name and a SERVICE or
     * QUERY type. Its parameter entries fix the order and type of each argument. Missing keys
     * become null and extra keys are dropped.
     */
    private Object[] castParams(ConnectionWrapper cn, String service, Map<String, Object> params) {
        if (cn == null || cn.getConfig() == null || service.startsWith("xapi")) {
            Map<String, Object> map = new LinkedHashMap<>(params);
            map.remove("$action");
            return map.values().toArray();
        }
        QFilter filter = new QFilter("group.dblink_id", "=", cn.getConfig().getPkValue())
                .and("full_name", "=", service)
                .and(new QFilter("type", "in", Arrays.asList("SERVICE", "QUERY")));
        DynamicObject meta = MetaDataSchema.getOneByFilter(filter);
        if (meta == null) {
            throw new IscBizException("未找到服务（" + service + "）的集成对象.");
        }
        DynamicObjectCollection paramEntries = meta.getDynamicObjectCollection("param_entryentity");
        Object[] objects = new Object[paramEntries.size()];
        for (int i = 0; i < paramEntries.size(); i++) {
            DynamicObject item = (DynamicObject) paramEntries.get(i);
            String field = item.getString("param_number");
            // The type is lower-cased, so "Int" and "int" are treated the same by castValue.
            String type = item.getString("param_type").toLowerCase();
            Object value = params.get(field);
            objects[i] = castValue(type, value);
        }
        return objects;
    }

    /**
     * A null value returns null before the type is checked, even for a type that would be
     * rejected. "object[]" wraps the value, so 5 becomes a one-element array holding 5. "object"
     * passes the value through. A "map" accepts a Map or a JSON string. A "list" parses text only
     * when it starts with '[' and ends with ']', so "[1,2]" is parsed as a JSON array while "1,2"
     * goes to CollectionUtils.toList. Any other type throws.
     */
    private Object castValue(String type, Object value) {
        if (value == null) {
            return null;
        } else if ("string".equals(type)) {
            value = D.s(value);
        } else if ("int".equals(type)) {
            value = D.i(value);
        } else if ("long".equals(type)) {
            value = D.l(value);
        } else if ("boolean".equals(type)) {
            value = D.x(value);
        } else if ("date".equals(type) || "datetime".equals(type)) {
            value = D.t(value);
        } else if ("object[]".equals(type)) {
            value = new Object[]{value};
        } else if ("object".equals(type)) {
            // nothing to do;
        } else if ("map".equals(type)) {
            if (value instanceof String) {
                value = JSON.parseObject(D.s(value));
            } else if (!(value instanceof Map)) {
                throw new IllegalArgumentException("参数与值类型不匹配，值应为Map类型!");
            }
        } else if ("list".equals(type)) {
            if (value instanceof String && ((String) value).startsWith("[")
                    && ((String) value).endsWith("]")) {
                value = JSON.parseArray(D.s(value));
            } else {
                value = CollectionUtils.toList(value);
            }
        } else {
            throw new IllegalArgumentException("不支持的类型：" + type);
        }
        return value;
    }

    @Override
    public boolean supportsAttachment(ConnectionWrapper cn) {
        return true;
    }

    /**
     * Leaves the comparison of the attachment against md5Code to AttachmentUtil after fluid
     * control.
     */
    @Override
    public boolean isAttachmentChanged(ConnectionWrapper cn, Map<String, Object> attachment, String md5Code) {
        cn.ensureFluidControl();
        return AttachmentUtil.isAttachmentChanged(attachment, md5Code);
    }

    /**
     * Reads the attachment from the platform's attachment file service, using the "srcUrl" entry
     * as its location.
     */
    @Override
    public AbstractInputStream getAttachmentReader(ConnectionWrapper cn, Map<String, Object> attachment) {
        cn.ensureFluidControl();
        String url = D.s(attachment.get("srcUrl"));
        return new SelfAttachmentInputStream(
                FileServiceFactory.getAttachmentFileService().getInputStream(url));
    }

    /**
     * Writes into a temp file whose kind comes from the "type" entry. If the file cannot be
     * opened, the FileNotFoundException becomes OUTPUT_WRITER_FAILURE.
     */
    @Override
    public AbstractOutputStream getAttachmentWriter(ConnectionWrapper cn, Map<String, Object> fileInfo) {
        cn.ensureFluidControl();
        File tempFile = AttachmentUtil.createTempFile(D.s(fileInfo.get("type")));
        try {
            return new SelfAttachmentOutputStream(tempFile, fileInfo);
        } catch (FileNotFoundException e) {
            throw CommonError.OUTPUT_WRITER_FAILURE.wrap(e);
        }
    }

    @Override
    public List<WorkflowInfo> initiateWorkflow(ConnectionWrapper cn, String entity, String operation, List<String> idList, String proxyUser,
                                               Map<String, Object> extendInfo) {
        cn.ensureFluidControl();
        return ExecuteWfUtil.initiateWorkflow(entity, operation, idList, proxyUser, extendInfo);
    }

    /**
     * Only idList is used to look up status; entity and operation are not passed on.
     */
    @Override
    public List<WorkflowInfo> queryWorkflowState(ConnectionWrapper cn, String entity, String operation, List<String> idList) {
        cn.ensureFluidControl();
        return ExecuteWfUtil.getStatusByIds(idList);
    }

    /**
     * Looks up state by workflow instance ids rather than by business record ids.
     */
    @Override
    public List<WorkflowInfo> getWorkflowState(ConnectionWrapper cn, List<String> workflowInstanceIdList) {
        cn.ensureFluidControl();
        return ExecuteWfUtil.getWorkflowState(workflowInstanceIdList);
    }
}
