/*
 * Builds the response-body param tree the same way the request body does, but from resp_-prefixed
 * rows, and uses it to reshape a call result. A Map result is evaluated directly. A String is
 * evaluated only if it parses as a JSON object. Null or any other value is returned untouched.
 */
package kd.isc.iscb.platform.core.api.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.dt.D;

public class WebRespBody implements Const {
    private Map<String, Param> nameToParam = new LinkedHashMap<>();

    public WebRespBody(DynamicObjectCollection webRespBody) {
        Map<Long, Param> idToParam = new HashMap<>(8);
        for (DynamicObject bodyEntry : webRespBody) {
            long id = D.l(bodyEntry.get("id"));
            long pid = D.l(bodyEntry.get("pid"));
            String name = D.s(bodyEntry.get("resp_b_param_name"));
            String desc = D.s(bodyEntry.get("resp_b_param_desc"));
            String value = D.s(bodyEntry.get("resp_b_param_value"));
            String type = D.s(bodyEntry.get("resp_b_param_type"));
            boolean isArray = D.x(bodyEntry.get("resp_b_param_is_array"));
            boolean required = D.x(bodyEntry.get("resp_b_param_required"));
            String exampleValue = D.s(bodyEntry.get("resp_b_param_example"));
            Param param = new Param(id, name, desc, type, isArray, required, exampleValue, value);
            // Parents must precede their children in the rows, since the lookup sees only ids
            // already added.
            if (pid > 0) {
                Param parentParam = idToParam.get(pid);
                parentParam.addChildParam(param);
            } else {
                nameToParam.put(name, param);
            }
            idToParam.put(id, param);
        }
    }

    public Object eval(Object result) {
        if (result == null) {
            return null;
        }
        if (result instanceof Map) {
            // Unlike the request side, evaluation errors here are not rewrapped and reach the
            // caller as thrown.
            return Util.evalParam(nameToParam, (Map) result, false);
        } else if (result instanceof String) {
            return handleString(result);
        }
        return result;
    }

    private Object handleString(Object result) {
        String resultStr = D.s(result);

        // A JSON array or plain text fails this check and is returned as received; OrderedField
        // keeps the object's keys in document order.
        if (JSON.isValidObject(resultStr)) {
            JSONObject jsonObject = JSON.parseObject(resultStr, Feature.OrderedField);
            return Util.evalParam(nameToParam, jsonObject, false);
        }
        return result;
    }


}
