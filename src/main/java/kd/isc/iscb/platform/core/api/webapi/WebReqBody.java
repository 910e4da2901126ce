/*
 * Turns the request-body rows of a web API definition into a tree of Param objects. The tree is
 * exposed in two forms: a map of each top-level param's test value, used for examples, and a
 * runtime map that Util.evalParam builds against a caller context. The constructor links each
 * child row to its parent through an id index, so only top-level params sit in nameToParam, in row
 * order.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class WebReqBody implements Const {
    /**
     * Top-level params only; a duplicate name keeps the first row's position but holds the later
     * row's Param.
     */
    private Map<String, Param> nameToParam = new LinkedHashMap<>();

    public WebReqBody(DynamicObjectCollection webReqBody) {
        Map<Long, Param> idToParam = new HashMap<>(8);
        for (DynamicObject bodyEntry : webReqBody) {
            long id = D.l(bodyEntry.get("id"));
            long pid = D.l(bodyEntry.get("pid"));
            String name = D.s(bodyEntry.get("req_b_param_name"));
            String desc = D.s(bodyEntry.get("req_b_param_desc"));
            String value = D.s(bodyEntry.get("req_b_param_value"));
            String type = D.s(bodyEntry.get("req_b_param_type"));
            boolean isArray = D.x(bodyEntry.get("req_b_param_is_array"));
            boolean required = D.x(bodyEntry.get("req_b_param_required"));
            String exampleValue = D.s(bodyEntry.get("req_b_param_example"));
            Param param = new Param(id, name, desc, type, isArray, required, exampleValue, value);
            // A parent row must come earlier in the collection than its children, because
            // idToParam holds only rows already read; rows with pid 0 or below become roots.
            if (pid > 0) {
                Param parentParam = idToParam.get(pid);
                parentParam.addChildParam(param);
            } else {
                nameToParam.put(name, param);
            }
            idToParam.put(id, param);
        }
    }

    public Map<String, Object> getExampleParamMap() {
        Map<String, Object> ret = new LinkedHashMap<>();
        if (!nameToParam.isEmpty()) {
            for (Map.Entry<String, Param> entry : nameToParam.entrySet()) {
                String filedName = entry.getKey();
                Param param = entry.getValue();
                ret.put(filedName, param.getTestValue());
            }
        }
        return ret;
    }


    public Map<String, Object> eval(Map<String, Object> ctx, boolean omitEmptyParams) {
        try {
            // omitEmptyParams is passed through unchanged, and any failure is rethrown as
            // IscBizException with the cause attached.
            return Util.evalParam(nameToParam, ctx, omitEmptyParams);
        } catch (Exception e) {
            throw new IscBizException("请求体参数转换出错：", e);
        }
    }

    /**
     * Only top-level entries count; child params live under their parents, not in nameToParam.
     */
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(nameToParam);
    }

}
