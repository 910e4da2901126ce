/*
 * Holds the URL query params of a web API definition as a flat, name-keyed map in row order.
 * getQueryString renders them as a query string: fixed values are URL-encoded, while unset or
 * $-prefixed values become #{...} placeholders. eval resolves the params against a context through
 * Util.evalParam, with false for omitEmptyParams.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;

public class WebUrlParam implements Const {
    private Map<String, Param> nameToParam = new LinkedHashMap<>();

    public WebUrlParam(DynamicObjectCollection urlParamEntries) {
        for (DynamicObject urlParamEntry : urlParamEntries) {
            long id = D.l(urlParamEntry.get("id"));
            String name = D.s(urlParamEntry.get("url_param_name"));
            String desc = D.s(urlParamEntry.get("url_param_desc"));
            String value = D.s(urlParamEntry.get("url_param_value"));
            String type = D.s(urlParamEntry.get("url_param_type"));
            boolean required = D.x(urlParamEntry.get("url_param_required"));
            Param param = new Param(id, name, desc, type, false, required, null, value);
            nameToParam.put(name, param);
        }

    }

    /**
     * Example: a param named a with no value and one named b with value x y give
     * a=#{$urlParam.a}&b=x+y, since URLEncoder turns a space into +.
     */
    public String getQueryString() {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, Param> e : nameToParam.entrySet()) {
            if (s.length() > 0) {
                s.append('&');
            }
            String key = e.getKey();
            s.append(encodeWhenNotContainPercent(key));
            s.append('=');
            Param param = e.getValue();
            String paramValue = param.getParamValue();
            if (paramValue == null) {
                // The placeholder is appended unencoded so its # and braces are not
                // percent-encoded.
                s.append("#{").append("$urlParam.").append(param.getName()).append('}');
            } else if (paramValue.startsWith("$")) {
                s.append("#{").append(paramValue).append('}');
            } else {
                s.append(encodeWhenNotContainPercent(paramValue));
            }

        }
        return s.toString();
    }

    /**
     * Text containing % is taken as already encoded and left as is, so a%20b stays a%20b instead
     * of becoming a%2520b; other text is encoded once as UTF-8.
     */
    private String encodeWhenNotContainPercent(String sourceStr) {
        if (sourceStr.contains("%")) {
            return sourceStr;
        }
        return encode(sourceStr);
    }

    private String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw CommonError.INVALID_CHARSET.create(e, new String[]{"UTF-8"});
        }
    }

    public Map<String, Object> eval(Map<String, Object> ctx) {
        try {
            return Util.evalParam(nameToParam, ctx, false);
        } catch (Exception e) {
            throw new IscBizException("URL参数转换出错：", e);
        }
    }
}
