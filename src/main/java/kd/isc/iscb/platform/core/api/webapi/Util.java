/*
 * Helpers used around WebAPI calls. They turn configured parameters and a caller context into
 * typed request values: each value is resolved, checked for required, optionally dropped when
 * null, then narrowed to its declared type. They also parse and build URL query strings, find the
 * Content-Type header in any letter case, and turn XML or JSON text into maps. They supply HTTP
 * function stubs so a compiled script's HTTP calls can be captured as an HttpItem, which needs
 * recording opened before the script runs and closed afterwards.
 */
package kd.isc.iscb.platform.core.api.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.platform.core.api.quick.stub.HttpAccessStub;
import kd.isc.iscb.platform.core.api.quick.stub.HttpGetStub;
import kd.isc.iscb.platform.core.api.quick.stub.HttpInvokeStub;
import kd.isc.iscb.platform.core.api.quick.stub.HttpPostStub;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.WebServiceStub;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.misc.SystemContext;
import kd.isc.iscb.util.script.misc.Xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * WebAPI 工具类
 */
public class Util {

    /**
     * 根据定义好的参数配置，求出请求参数
     *
     * @param paramMap        参数配置
     * @param ctx             上下文
     * @param omitEmptyParams 忽略值为null的参数
     *
     * @return 参数值
     */
    public static Map<String, Object> evalParam(Map<String, Param> paramMap, Map<String, Object> ctx, boolean omitEmptyParams) {
        // An empty or missing configuration yields null rather than an empty map, so callers must
        // handle null.
        if (CollectionUtils.isEmpty(paramMap)) {
            return null;
        }
        Set<Entry<String, Param>> entries = paramMap.entrySet();
        // LinkedHashMap keeps the configured parameter order in the resulting request values.
        Map<String, Object> map = new LinkedHashMap<>(entries.size());
        for (Entry<String, Param> entry : entries) {
            String name = entry.getKey();
            Param param = entry.getValue();
            // 预处理参数值
            Object value = prepareParamValue(ctx, name, param);
            // 值校验
            if (param.isRequired() && value == null) {
                throw new IllegalArgumentException("字段（" + name + "）设置了必填，不允许为null");
            }
            // Only null is dropped; an empty string still goes through type narrowing and into the
            // map.
            if (value == null && omitEmptyParams) {
                continue;
            }
            // 内部设值
            innerSetValue(map, name, param, value);
        }
        return map;
    }

    /**
     * Narrows the value to the parameter's declared data type. When omitEmptyParams is false a
     * null value also reaches narrow. Any exception is rewrapped with the parameter's description
     * and name.
     */
    private static void innerSetValue(Map<String, Object> map, String name, Param param, Object value) {
        try {
            // 处理参数类型
            Object obj = param.getDataType().narrow(value);
            map.put(name, obj);
        } catch (Exception e) {
            throw new IscBizException("参数 " + param.getDesc() + "(" + param.getName() + ") 类型转换失败，请检查参数类型定义或传入参数是否有误。", e);
        }
    }

    /**
     * A non-empty fixed value from param.eval wins, and a caller value under the same name is then
     * rejected. Example: eval gives "abc" and ctx has no entry, giving "abc"; ctx also holds "x",
     * which throws; eval gives "" and ctx holds "x", giving "x".
     */
    private static Object prepareParamValue(Map<String, Object> ctx, String name, Param param) {
        Object value = ctx.get(name);
        Object eval = param.eval(ctx);
        if (!isEmpty(eval)) {
            if (value != null) {
                throw new IscBizException("WebAPI的参数" + name + "已经设置了固定赋值，不允许再传入动态参数");
            }
            value = eval;
        }
        return value;
    }

    /**
     * Splits on '&' and then on the first '=' only, so values may contain '='. Entries without '='
     * are dropped, and a later duplicate key overwrites an earlier one. Example: "a=1&b=x=y&c"
     * gives {a=1, b=x=y}.
     */
    public static Map<String, Object> initUrlParamMap(String urlParamStr) {
        String[] params = urlParamStr.split("&");
        Map<String, Object> queryParamMap = new LinkedHashMap<>(params.length);
        for (int i = 0; i < params.length; i++) {
            String param = D.s(params[i]);
            if (param == null) {
                continue;
            }
            String[] pair = param.split("=", 2);
            if (pair.length == 2) {
                queryParamMap.put(D.s(decode(pair[0])), D.s(decode(pair[1])));
            }
        }
        return queryParamMap;
    }

    /**
     * Tries the exact "Content-Type" key, then "content-type", then a case-insensitive scan where
     * the first match wins; returns null if no header matches.
     */
    public static String getContentType(Map<String, Object> webReqHeaders) {
        String contentType = D.s(webReqHeaders.get("Content-Type"));
        if (contentType == null) {
            contentType = D.s(webReqHeaders.get("content-type"));
        }
        if (contentType == null) {
            for (Entry<String, Object> entry : webReqHeaders.entrySet()) {
                String headName = entry.getKey();
                if (!"content-type".equalsIgnoreCase(headName)) {
                    continue;
                }
                contentType = D.s(entry.getValue());
                break;
            }
        }
        return contentType;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> xmlToMap(String xml) {
        // Only the children of the root element are converted, so the root's own tag name is not
        // part of the result.
        Document doc = Xml.parse(xml);
        Node node = doc.getDocumentElement();
        Object wrap = WebServiceStub.wrap(node.getChildNodes());
        if (wrap == null) {
            return Collections.emptyMap();
        } else if (wrap instanceof Map) {
            return (Map<String, Object>)wrap;
        } else {
            throw new UnsupportedOperationException("xml片段只支持返回map类型数据，当前返回了" + wrap.getClass());
        }
    }

    /**
     * Builds a new document holding a single root element and returns that element; the document
     * stays reachable through the element's owner document.
     */
    private static Element createRootElement(String rootName) {
        Document doc = Xml.newDocument();
        Element root = doc.createElement(rootName);
        doc.appendChild(root);
        return root;
    }

    /**
     * Joins entries as key=value with '&', in the map's iteration order. A null value becomes an
     * empty string. Example: {"a b": "50%"} gives "a+b=50%", because URLEncoder turns a space into
     * '+' and any text containing '%' is left as is.
     */
    public static String encode(Map<String, Object> data) {
        StringBuilder s = new StringBuilder();
        for (Entry<String, Object> e : data.entrySet()) {
            if (s.length() > 0) {
                s.append('&');
            }
            // URL 参数键转义
            String key = e.getKey();
            s.append(encodeWhenNotContainPercent(key));
            s.append('=');
            // URL 参数值转义
            Object v = e.getValue();
            String value = v == null ? "" : v.toString();
            s.append(encodeWhenNotContainPercent(value));
        }
        return s.toString();
    }

    /**
     * Any '%' makes the whole string count as already encoded, so "a b%" is returned unencoded.
     */
    private static String encodeWhenNotContainPercent(String sourceStr) {
        // 已经有编码过不再编码
        if (sourceStr.contains("%")) {
            return sourceStr;
        }
        return encode(sourceStr);
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw CommonError.INVALID_CHARSET.create(e, "UTF-8");
        } catch (IllegalArgumentException e) {
            return value; // curl --data-urlencode passes its values as given, e.g. "50%"
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw CommonError.INVALID_CHARSET.create(e, "UTF-8");
        }
    }

    /**
     * Only these six boxed types are mapped. Anything else, such as Short, Float or null, gives
     * UNKNOWN.
     */
    public static IscFieldType getIscFieldTypeFromValue(Object object) {
        if (object instanceof Integer) {
            return IscFieldType.INT;
        }
        if (object instanceof Boolean) {
            return IscFieldType.BOOLEAN;
        }
        if (object instanceof String) {
            return IscFieldType.STRING;
        }
        if (object instanceof Long) {
            return IscFieldType.LONG;
        }
        if (object instanceof Double) {
            return IscFieldType.DOUBLE;
        }
        if (object instanceof BigDecimal) {
            return IscFieldType.DECIMAL;
        }
        return IscFieldType.UNKNOWN;
    }

    /**
     * 判断参数是否为空
     * 
     * @param val
     *            参数值
     * @return 若参数为空则返回true
     */
    public static boolean isEmpty(Object val) {
        // Goes by toString, so a whitespace-only string is not empty, and any object whose
        // toString is "" counts as empty.
        return val == null || val.toString().length() == 0;
    }

    public static Map<String, Object> getDataMap(String jsonStr) {
        if (jsonStr == null) {
            return null;
        }

        // OrderedField keeps the JSON key order in the parsed objects.
        Object o = JSON.parse(jsonStr, Feature.OrderedField);
        Map<String, Object> mapValue = null;
        // For a JSON array only the first element is used, and only if it is an object. Scalars,
        // empty arrays and arrays of non-objects all give null.
        if (o instanceof List) {
            List listValue = (List)o;
            Object firstVal = listValue.isEmpty() ? null : listValue.get(0);
            if (firstVal instanceof Map) {
                mapValue = (Map<String, Object>)firstVal;
            }
        } else if (o instanceof Map) {
            mapValue = (Map<String, Object>)o;
        }
        return mapValue;
    }

    /**
     * Recording is closed in finally on every path, including compile failure. Compile errors are
     * wrapped as IscBizException, while errors raised during eval propagate unchanged.
     */
    public static HttpItem generateHttpItemFromIscScript(String scriptText) {
        Script script;
        try {
            // 记录HttpItem对象
            HttpRecorder.openRecording();
            // 替换集成构件入参等有关信息
            try {
                // The extra context binds the HTTP stubs under their function names, so the
                // script's HTTP calls resolve to those stub objects.
                script = IscScript.compile(scriptText, replaceHttpFunction());
            } catch (Throwable e) {
                throw new IscBizException("输入的集成脚本不合法，错误原因：", e);
            }
            // 执行脚本
            script.eval();
            // 生成HttpItem
            return HttpRecorder.getHttpItem();
        } finally {
            HttpRecorder.closeRecording();
        }
    }

    /**
     * Matches connection types by number against the connection's database_type field, reading
     * through the cache; the result can be null when nothing matches.
     */
    public static DynamicObject queryConnTypeByConn(DynamicObject cn) {
        QFilter qFilter = new QFilter("number", "=", cn.getString("database_type"));
        return BusinessDataServiceHelper.loadSingleFromCache("isc_connection_type", new QFilter[] {qFilter});
    }

    /**
     * 替换HttpAccess Function等入参信息
     */
    public static HashMap<String, Object> replaceHttpFunction() {
        // A new map and new stub instances are built on each call. Each stub is keyed by its own
        // name(), so a later put would replace an earlier one if two names were equal.
        HashMap<String, Object> ctx = new HashMap<>();
        HttpAccessStub httpAccessStub = new HttpAccessStub();
        HttpGetStub httpGetStub = new HttpGetStub();
        HttpPostStub httpPostStub = new HttpPostStub();
        HttpInvokeStub httpInvokeStub = new HttpInvokeStub();
        ctx.put(httpAccessStub.name(), httpAccessStub);
        ctx.put(httpGetStub.name(), httpGetStub);
        ctx.put(httpPostStub.name(), httpPostStub);
        ctx.put(httpInvokeStub.name(), httpInvokeStub);
        return ctx;
    }

    public static boolean isDebugMode() {
        // Debug mode is on in a development environment, or when the tenant property
        // isc_debug_mode is truthy according to D.x.
        return SystemContext.isDevEnv() || D.x(ContextUtil.getTenantProperty("isc_debug_mode"));
    }

}
