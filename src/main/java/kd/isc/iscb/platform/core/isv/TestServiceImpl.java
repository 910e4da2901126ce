/*
 * Echoes its input so the ISV service lookup can be exercised: sayHello prefixes the implementing
 * class name, and getParams builds a fixed reply map.
 */
package kd.isc.iscb.platform.core.isv;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.util.CollectionUtils;

/**
 * isv test Service impl
 *
 */
public class TestServiceImpl implements TestService {

    @Override
    public String sayHello(String msg) {
        return this.getClass().getName() + " : say " + msg;
    }

    @Override
    public Map<String, Object> getParams(Map<String, Object> params) {
        // The reply always holds id null and type NOP; only errorMessage changes, depending on
        // whether params is empty.
        Map<String, Object> result = new HashMap<>(4);
        //回执内容
        result.put("id", null);
        //回执类型
        result.put("type", "NOP");
        if (CollectionUtils.isEmpty(params)) {
            result.put("errorMessage", "the params is empty");
        } else {
            result.put("errorMessage", this.getClass().getName() + " invoked. params: " + params);
        }
        return result;
    }
}
