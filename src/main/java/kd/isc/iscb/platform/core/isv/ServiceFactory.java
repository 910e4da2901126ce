package kd.isc.iscb.platform.core.isv;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

/**
 * isv service factory
 */
public class ServiceFactory {

    //Map<服务别名，服务所对应的服务类>
    private static Map<String, String> serviceMap = new HashMap<>();

    //在静态代码块中添加ISV服务
    static {
        // Aliases map to fully qualified class names that are resolved by name at call time, so a
        // renamed class must be updated here too.
        serviceMap.put("TestService", "kd.isc.iscb.platform.core.isv.TestServiceImpl");
    }

    /**
     * Injection service
     *
     * @param serviceName the service name
     * @return the service object
     */
    public static Object getService(String serviceName) {
        // An alias missing from serviceMap yields a null class name here.
        String className = serviceMap.get(serviceName);
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
