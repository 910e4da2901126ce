/*
 * Plugs script functions into CacheableObjectManager: records of the isc_custom_function entity
 * type are turned into ScriptFunction instances by ScriptFunctionManager.compile.
 */
package kd.isc.iscb.platform.core.fn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;

public class ScriptFunctionFactory implements CacheableObjectFactory<ScriptFunction> {

    @Override
    public String entityType() {
        return "isc_custom_function";
    }

    @Override
    public ScriptFunction create(DynamicObject cfg) {
        return ScriptFunctionManager.compile(cfg);
    }

    @Override
    public Class<ScriptFunction> target() {
        return ScriptFunction.class;
    }

}
