/*
 * Compiles ISC scripts; the static block runs Functions.init() once at class load, so extension
 * functions are registered before any compile.
 */
package kd.isc.iscb.platform.core;

import java.util.Map;

import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.script.Script;

public class IscScript {

    static {
        Functions.init();
    }
    
    public static Script compile(String script, Map<String, Object> ctx) {
        return Script.compile(script, ctx);
    }
    
    public static Script compile(String script) {
        return Script.compile(script);
    }
}
