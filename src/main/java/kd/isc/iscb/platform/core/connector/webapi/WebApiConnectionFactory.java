/*
 * Script-driven connection factory for WebAPI connections. bindScript compiles the login, refresh,
 * invoke and test scripts and instantiates the extension identifiers. callService gets the session
 * from SessionCache (which logs in on a miss), builds a context from the configuration, session,
 * service and parameters, and evaluates the invoke script. The metadata, query, entity, event,
 * deploy and permission operations are unsupported: they throw, or report false or an empty
 * result.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.context.CompositeContext;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.context.MapContext;
import kd.isc.iscb.util.script.core.Identifier;

public final class WebApiConnectionFactory implements ExtensibleConnectionFactory {

    static {
        Functions.init();
    }

    private Script loginScript;
    private Script invokeScript;
    private Script testScript;
    private Script refreshScript;
    private Map<String, Object> extensions;

    @Override
    public void bindScript(String loginScript, String refreshScript, String invokeScript, String testScript, String script_extension) {
        this.loginScript = Script.compile(loginScript);
        this.invokeScript = Script.compile(invokeScript);
        this.testScript = Script.compile(testScript);
        this.refreshScript = Script.compile(refreshScript);
        initExtensions(script_extension);
    }

    protected Map<String, Object> getExtensions() {
        return extensions;
    }

    protected Script getLoginScript() {
        return loginScript;
    }

    protected Script getInvokeScript() {
        return invokeScript;
    }

    protected Script getTestScript() {
        return testScript;
    }

    /**
     * script_extension is a list of class names separated by semicolons. Each entry that D.s turns
     * into a non-null string is instantiated by reflection, cast to Identifier and keyed by its
     * name. A later class with a repeated name replaces the earlier one but keeps that entry's
     * position. A null argument gives an empty map.
     */
    private void initExtensions(String script_extension) {
        if (script_extension == null) {
            this.extensions = Collections.emptyMap();
        } else {
            Map<String, Object> extensions = new LinkedHashMap<String, Object>();
            for (String entry : script_extension.split(";")) {
                String cls = D.s(entry);
                if (cls != null) {
                    Identifier identifier = (Identifier) ReflectionUtil.newInstance(cls);
                    extensions.put(identifier.name(), identifier);
                }
            }
            this.extensions = Collections.unmodifiableMap(extensions);
        }
    }

    @Override
    public void test(ConnectionWrapper cn) {
        DynamicObject cfg = cn.getConfig();
        checkWebApiTestScript(cfg, getClass());
        SessionCache.eval(cfg, testScript, extensions);
    }

    /**
     * Loads from cache the connection type whose number matches the configuration's
     * "database_type". It throws only when that type names clazz as its factory_class and its
     * test_script_tag is empty.
     */
    public static void checkWebApiTestScript(DynamicObject cfg, Class<?> clazz) {
        String type = cfg.getString("database_type");
        DynamicObject connType = BusinessDataServiceHelper.loadSingleFromCache("isc_connection_type", "factory_class, test_script_tag", QFilterUtil.builder().put("number", "=", type).build());
        if (clazz.getCanonicalName().equals(connType.getString("factory_class")) && StringUtil.isEmpty(connType.getString("test_script_tag"))) {
            throw new KDBizException("测试脚本为空");
        }
    }

    public Script getRefreshScript() {
        return refreshScript;
    }

    @Override
    public Object callService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxyUser) {
        try {
            DynamicObject cfg = cn.getConfig();
            Object session = SessionCache.getLoginInfo(cfg, loginScript, extensions);

            Map<String, Object> ctx = newContext(cfg, service, params, proxyUser, session);
            return invokeScript.eval(ctx);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }
    }

    /**
     * Gives a caller the same variable map that the scripts see, with the session resolved (and
     * logged in if needed) first.
     */
    public Map<String, Object> generateCtx(DynamicObject cfg) {
        Object session = SessionCache.getLoginInfo(cfg, loginScript, extensions);
        return SessionCache.createContext(cfg, session, extensions);
    }

    /**
     * The service string is treated as a template only when the configuration's "attr9" equals
     * "dynamic_url_enabled". In that case the translated result, not the raw string, becomes
     * "$service".
     */
    private Map<String, Object> newContext(DynamicObject cfg, String service, Map<String, Object> params, String proxyUser, Object session) {
        Map<String, Object> ctx = SessionCache.createContext(cfg, session, extensions);
        if ("dynamic_url_enabled".equals(cfg.get("attr9"))) {
            service = transform(service, ctx, params);
        }
        ctx.put("$service", service);
        ctx.put("$params", params);
        ctx.put("$proxy_user", proxyUser);
        return ctx;
    }

    /**
     * A "#{" placed before the first "}" is enough to trigger translation. "orders/#{id}" (7 < 11)
     * is translated, while "a}#{b}" (2 > 1) and "plain/path" are returned unchanged. Names are
     * looked up in a composite of the parameters and the connection context.
     */
    private String transform(String service, Map<String, Object> ctx, Map<String, Object> params) {
        int i = service.indexOf("#{");
        int j = service.indexOf('}');
        if (i >= 0 && i < j) { //按表达式解析
            Context sctx = new CompositeContext(new MapContext(params), new MapContext(ctx));
            Format fm = Format.parse(service, new HashMap<String, String>(1));
            return fm.translate(sctx);
        } else { //按原样返回
            return service;
        }
    }

    @Override
    public ConnectionWrapper create(DynamicObject cfg) {
        return new HttpConnectionWrapper(this, cfg);
    }

    @Override
    public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        return Collections.emptyMap();
    }

    @Override
    public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
        throw new UnsupportedOperationException("WebAPI连接器不支持获取实体元数据");
    }

    @Override
    public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
        throw new UnsupportedOperationException("WebAPI连接器不支持获取枚举元数据");
    }

    @Override
    public Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name) {
        throw new UnsupportedOperationException("WebAPI连接器不支持获取API元数据");
    }

    @Override
    public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
        throw new UnsupportedOperationException("WebAPI连接器不支持实体查询");
    }

    @Override
    public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, String proxy_user) {
        throw new UnsupportedOperationException("WebAPI连接器不支持实体操作");
    }

    @Override
    public Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
        throw new UnsupportedOperationException("WebAPI连接器不支持数据表查询");
    }

    @Override
    public Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data, Map<String, List<String>> judgeFields, String proxy_user) {
        throw new UnsupportedOperationException("WebAPI连接器不支持调用数据处理类");
    }

    @Override
    public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity) {
        throw new UnsupportedOperationException("WebAPI连接器不支持解除事件绑定");
    }

    @Override
    public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity, String[] events, Map<String, Object> requires) {
        throw new UnsupportedOperationException("WebAPI连接器不支持事件绑定");
    }

    @Override
    public void deploy(ConnectionWrapper cn, String ierpServerURL, String adminPassword, PermissionMode mode) {
        throw new UnsupportedOperationException("WebAPI连接器不支持部署");
    }

    @Override
    public void pushPermission(ConnectionWrapper cn, Map<Object, Object> permission, String adminPassword) {
        throw new UnsupportedOperationException("WebAPI连接器不支持授权推送");
    }

    /**
     * Returns false, in line with deploy throwing.
     */
    @Override
    public boolean supportsRemoteDeploy() {
        return false;
    }

    @Override
    public boolean supportsEvent() {
        return false;
    }

    @Override
    public void rePushEventData(ConnectionWrapper cn, List<Object> ids) {
        // Unlike the others, the message here is only the runtime class name.
        throw new UnsupportedOperationException(getClass().getName());
    }

    @Override
    public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
        return false;
    }
}
