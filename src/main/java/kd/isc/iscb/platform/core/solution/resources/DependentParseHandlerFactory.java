/*
 * Maps an entity name to the handler that resolves its indirect references; only
 * isc_metadata_schema is registered, and other names return null.
 */
package kd.isc.iscb.platform.core.solution.resources;

import java.util.HashMap;
import java.util.Map;

public class DependentParseHandlerFactory {
    private static Map<String,DependentParseHandler> factory=new HashMap<>();
    static {
        //注册非Bos基础数据处理
        factory.put("isc_metadata_schema",new MetaSchemaDependentParseHandler());
    }

    public static DependentParseHandler get(String entity){
        return factory.get(entity);
    }
}
