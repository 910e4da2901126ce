package kd.isc.iscb.platform.core.isv;

import java.util.Map;

/**
 * isv test Service
 */
public interface TestService {

    /**
     * just say hello
     *
     * @param msg massage
     * @return String
     */
    String sayHello(String msg);

    /**
     * just return params
     *
     * @param params the params
     * @return Map<String, Object>
     */
    Map<String, Object> getParams(Map<String, Object> params);
}
