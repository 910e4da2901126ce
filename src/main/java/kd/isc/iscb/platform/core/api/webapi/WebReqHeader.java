/*
 * Holds the flat request-header params of a web API definition, keyed by name in row order, with
 * no nesting, array flag or example value. The same map feeds three outputs. One is an example map
 * of fixed values. Another is text listing the header entries, where unset or $-prefixed values
 * stay as expressions. The last is a runtime map from Util.evalParam, which is always called with
 * false for omitEmptyParams.
 */
package kd.isc.iscb.platform.core.api.webapi;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class WebReqHeader implements Const {
    private Map<String, Param> nameToParam = new LinkedHashMap<>();

    public WebReqHeader(DynamicObjectCollection reqHeaderEntries) {
        for (DynamicObject headEntry : reqHeaderEntries) {
            long id = D.l(headEntry.get("id"));
            String name = D.s(headEntry.get("req_h_param_name"));
            String desc = D.s(headEntry.get("req_h_param_desc"));
            String value = D.s(headEntry.get("req_h_param_value"));
            String type = D.s(headEntry.get("req_h_param_type"));
            boolean required = D.x(headEntry.get("req_h_param_required"));
            Param param = new Param(id, name, desc, type, false, required, null, value);
            nameToParam.put(name, param);
        }
    }

    public Map<String, Object> getExampleParamMap() {
        Map<String, Object> ret = new LinkedHashMap<>();
        if (!nameToParam.isEmpty()) {
            for (Map.Entry<String, Param> entry : nameToParam.entrySet()) {
                String filedName = entry.getKey();
                Param param = entry.getValue();
                String paramValue = param.getParamValue();
                // Headers with no configured value are left out of the example rather than mapped
                // to null.
                if (paramValue != null) {
                    ret.put(filedName, paramValue);
                }
            }
        }
        return ret;
    }

    /**
     * Example: header a with value json and header b with no value give the line "a":"json" and
     * then, after a comma and newline, the line "b":$head["b"], each indented by four spaces; no
     * enclosing braces are written.
     */
    public String getHeaderString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Param> e : nameToParam.entrySet()) {
            if (sb.length() > 0) {
                sb.append(",\n");
            }
            String fieldName = e.getKey();
            sb.append("    \"").append(fieldName).append('"').append(':');
            Param param = e.getValue();
            String paramValue = param.getParamValue();
            if (paramValue == null) {
                sb.append("$head[\"").append(fieldName).append("\"]");
            } else if (paramValue.startsWith("$")) {
                sb.append(paramValue);
            } else {
                sb.append(JSON.toJSONString(paramValue));
            }
        }
        return sb.toString();
    }

    public FormatType getFormatType(String contentType) {
        return FormatType.getFormatTypeByContentType(contentType);
    }

    public Map<String, Object> eval(Map<String, Object> ctx) {
        try {
            return Util.evalParam(nameToParam, ctx, false);
        } catch (Exception e) {
            throw new IscBizException("请求头参数转换出错：", e);
        }
    }
}
