/*
 * Cached WebAPI definition built from an isc_apic_webapi configuration object. The constructor
 * reads the settings, compiles the invoke script once and builds the URL and its script form.
 * invoke opens the data source's WebAPI connection and copies its session and connection into each
 * input map. It then evaluates headers, body and URL parameters, runs the script, and optionally
 * formats the response. The same settings also generate editable script text and, by running
 * against example data with HTTP stubs, an HttpItem.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.Script;

/**
 * <pre>
 * Description: WebApi缓存对象
 * </pre>
 * WebApi对象用于缓存WebApi配置数据， 使得频繁使用的Api无需重复解析配置数据。
 */
public class WebApi implements Const, ObjectSizeIgnored {
    /** WebApi 配置 */
    private DynamicObject cfg;
    /** 主键 */
    private long id;
    /** 完整请求地址 */
    private String url;
    /** 请求地址脚本（地址中包含#{时以$$()包装） */
    private String urlScript;
    /** 字符编码 */
    private String charset;
    /** 接口前缀 */
    private String urlPrefix;
    /** 接口路径 */
    private String urlPath;
    /** 超时时间 */
    private int timeout;
    /** 省略为空的参数 */
    private boolean omitEmptyParams;
    /** 需要格式化结果 */
    private boolean needFormatResult;
    /** 请求方法 */
    private String method;
    /** 请求URL参数 */
    private WebUrlParam webUrlParams;
    /** 请求头 */
    private WebReqHeader webReqHeader;
    /** 请求体 */
    private WebReqBody webReqBody;
    /** 响应体 */
    private WebRespBody webRespBody;
    /** 数据源 */
    private long dsId;
    /**
     * 调用代码
     * 脚本中的集成入参:
     * $head 请求头
     * $body 请求体
     * $urlParam URL参数
     * $connection 连接配置对象
     * $session 会话信息
     */
    private String invokeScriptTxt;
    /** 调用脚本 */
    private Script invokeScript;

    // 注册工厂
    static {
        // Runs when the class is initialised, which any call to the static get methods triggers,
        // so the cache manager can build instances for this entity type.
        CacheableObjectManager.registerFactory(new CacheableObjectFactory<WebApi>() {
            @Override
            public String entityType() {
                return "isc_apic_webapi";
            }

            @Override
            public WebApi create(DynamicObject cfg) {
                return new WebApi(cfg);
            }

            @Override
            public Class<WebApi> target() {
                return WebApi.class;
            }
        });
    }

    public static WebApi get(long id) {
        // Returns whatever the cache manager gives, with no null check; getByNumber throws
        // instead.
        return CacheableObjectManager.get(WebApi.class, id);
    }

    public static WebApi getByNumber(String number) {
        WebApi webApi = CacheableObjectManager.getByNumber(WebApi.class, number);
        if (webApi != null) {
            return webApi;
        }
        throw new IscBizException("没有找到编码为【" + number + "】的WebApi对象。");
    }

    /**
     * webUrlParams must be built before initUrl, which reads its query string. Charset defaults to
     * UTF-8 when the configuration leaves it blank.
     */
    public WebApi(DynamicObject dynamicObject) {
        this.cfg = dynamicObject;
        this.id = D.l(dynamicObject.get("id"));
        this.method = D.s(dynamicObject.get("method"));
        this.urlPrefix = D.s(dynamicObject.get("url_prefix"));
        this.urlPath = D.s(dynamicObject.get("url_path"));
        this.dsId = D.l(dynamicObject.get("group_id"));
        this.timeout = D.i(dynamicObject.get("timeout"));
        String charset = D.s(dynamicObject.get("charset"));
        this.charset = charset != null ? charset : "UTF-8";
        this.omitEmptyParams = D.x(dynamicObject.get("omit_empty_params"));
        this.needFormatResult = D.x(dynamicObject.get("need_format_result"));
        this.invokeScriptTxt = D.s(dynamicObject.get("invoke_script_tag"));
        // Compiled once here and reused by every invoke call, so script syntax errors surface when
        // the object is built.
        this.invokeScript = Script.compile(invokeScriptTxt);

        this.webUrlParams = new WebUrlParam(dynamicObject.getDynamicObjectCollection("web_url_params"));
        initUrl();
        this.webReqHeader = new WebReqHeader(dynamicObject.getDynamicObjectCollection("web_req_header"));
        this.webReqBody = new WebReqBody(dynamicObject.getDynamicObjectCollection("web_req_body"));
        this.webRespBody = new WebRespBody(dynamicObject.getDynamicObjectCollection("web_resp_body"));
    }

    public WebApi() {
    }

    private void initUrl() {
        this.url = this.urlPath != null ? this.urlPrefix + this.urlPath : this.urlPrefix;
        String queryString = webUrlParams.getQueryString();
        if (queryString.length() > 0) {
            this.url += "?" + queryString;
        }
        // A URL containing "#{" is wrapped as $$("...") so the placeholders are resolved when the
        // script runs; any other URL becomes a plain quoted literal, inserted without escaping.
        if (this.url.contains("#{")) {
            this.urlScript = "$$(\"" + this.url + "\")";
        } else {
            this.urlScript = "\"" + this.url + "\"";
        }
    }

    public long getId() {
        return id;
    }

    public DynamicObject getCfg() {
        return cfg;
    }

    /**
     * The connection is closed by try-with-resources even if evaluation throws. $session and
     * $connection are written into the caller's head, body and query maps before each is
     * evaluated, so parameter expressions can use them. The outer map gets them too, so the script
     * sees them next to $head, $body and $urlParam.
     */
    private Object invoke(Script invokeScript, Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam) {
        DataSource dataSource = DataSource.get(dsId);
        long dbLink = dataSource.getDbLink();
        try (ConnectionWrapper conwrap = ConnectionManager.getConnection(dbLink)) {
            Map<String, Object> map = new HashMap<>();
            Map<String, Object> cnCtx = genCtx(conwrap);
            // 合并连接上下文
            mergeCnCtx(head, cnCtx);
            map.put("$head", webReqHeader.eval(head));
            // 合并连接上下文
            mergeCnCtx(body, cnCtx);
            map.put("$body", webReqBody.eval(body, omitEmptyParams));
            // 合并连接上下文
            mergeCnCtx(queryParam, cnCtx);
            map.put("$urlParam", webUrlParams.eval(queryParam));
            // 合并连接上下文
            mergeCnCtx(map, cnCtx);
            Object eval = invokeScript.eval(map);
            // With needFormatResult off, the raw script result is returned unchanged.
            return needFormatResult ? webRespBody.eval(eval) : eval;
        }
    }

    public Object invoke(Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam) {
        return invoke(invokeScript, body, head, queryParam);
    }

    /**
     * Uses the body's example parameters with empty head and query maps. The script is recompiled
     * with the HTTP stubs bound. The data source connection is still opened through invoke, and
     * recording is closed in finally.
     */
    public HttpItem generateHttpItemByExampleData() {
        // 获取调用示例参数
        Map<String, Object> body = webReqBody.getExampleParamMap();
        Script exampleScript = Script.compile(invokeScriptTxt, Util.replaceHttpFunction());
        try {
            // 记录HttpItem对象
            HttpRecorder.openRecording();
            invoke(exampleScript, body, new HashMap<>(), new HashMap<>());
            return HttpRecorder.getHttpItem();
        } finally {
            HttpRecorder.closeRecording();
        }
    }

    /**
     * Only a WebApiConnectionFactory is accepted; for any other factory the connection type is
     * looked up just to name it in the error.
     */
    private Map<String, Object> genCtx(ConnectionWrapper conwrap) {
        ConnectionFactory factory = conwrap.getFactory();
        if (factory instanceof WebApiConnectionFactory) {
            WebApiConnectionFactory webApiConnectionFactory = (WebApiConnectionFactory)factory;
            return webApiConnectionFactory.generateCtx(conwrap.getConfig());
        }
        DynamicObject connType = Util.queryConnTypeByConn(conwrap.getConfig());
        throw new IllegalArgumentException("只允许选择WebAPI连接类型的数据源，而当前连接类型【" + connType.get("name") + "（" + connType.get("number") + "）】");

    }

    /**
     * Writes into the given map, overwriting any existing $session and $connection keys; the
     * context's "this" entry becomes $connection.
     */
    private void mergeCnCtx(Map<String, Object> map, Map<String, Object> cnCtx) {
        if (map != null) {
            map.put("$session", cnCtx.get("$session"));
            map.put("$connection", cnCtx.get("this"));
        }
    }

    /**
     * 根据页面配置生成脚本文本
     *
     * @return 脚本文本
     */
    public String getInvokeScript() {
        // Part order matters: url and head are declared before the format and invoke parts that
        // refer to them.
        StringBuilder sb = new StringBuilder();
        appendComment(sb);
        appendUrl(sb);
        appendHeadScript(sb);
        appendFormatBodyScript(sb);
        appendInvokeScript(sb);
        return sb.toString();
    }

    private void appendHeadScript(StringBuilder sb) {
        sb.append("//head \t请求头变量\n");
        sb.append("var head = {\n");
        sb.append(webReqHeader.getHeaderString());
        sb.append("\n};\n");
    }

    private void appendComment(StringBuilder sb) {
        sb.append("//$body\t请求体\n");
        sb.append("//$head\t请求头\n");
        sb.append("//$urlParam\tURL参数\n");
        sb.append("//$connection\t连接配置对象\n");
        sb.append("//$session\t会话信息\n");
    }

    private void appendFormatBodyScript(StringBuilder sb) {
        Map<String, Object> head = webReqHeader.getExampleParamMap();
        FormatType formatType;
        // An empty body always uses the DEFAULT format. Otherwise the Content-Type found among the
        // example headers picks the format.
        if (webReqBody.isEmpty()) {
            formatType = FormatType.DEFAULT;
        } else {
            formatType = webReqHeader.getFormatType(Util.getContentType(head));
        }
        // The invoke line passes dataStr, which no other part appended here declares, so it comes
        // from this format script.
        sb.append(formatType.genScript()).append('\n');
    }

    private void appendInvokeScript(StringBuilder sb) {
        sb.append("//调用并返回结果body字符串\n");
        // Example: method "POST", charset "UTF-8" and timeout 3000 give: return HttpAccess(url,
        // "POST", dataStr, "UTF-8", null, head, 3000).result;
        String returnStr = "return HttpAccess(url, \"%s\", dataStr, \"%s\", null, head, %d).result;";
        sb.append(String.format(returnStr, method, charset, timeout));
    }

    /**
     * 根据页面配置追加URL脚本
     */
    private void appendUrl(StringBuilder sb) {
        sb.append("//url \t该API的访问地址\n");
        // urlScript is either a quoted literal or a $$() wrapper, as chosen in initUrl.
        sb.append("var url = ").append(getUrlScript()).append(";\n");
    }

    public String getUrlScript() {
        return this.urlScript;
    }

    public Map<String, Object> getBodyExample() {
        return webReqBody.getExampleParamMap();
    }
}
