/*
 * Script function that reads a curl command string from its first argument, parses it into an
 * HttpItem and returns script code that performs the same request through HttpAccess. Parse errors
 * thrown by HttpItem are not caught here, so they reach the calling script.
 */
package kd.isc.iscb.platform.core.api.quick;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数：入参为curl命令串，返回iscb能识别的http调用代码
 */
public class ConvertCurlToHttp implements NativeFunction {

    @Override
    public Object call(ScriptContext scriptContext, Object[] params) {
        // Only params[0] is read; any further arguments are ignored.
        String curlString = D.s(params[0]);
        HttpItem httpItem = new HttpItem(curlString);
        IscHttpFuncGenerator iscHttpFuncGenerator = new IscHttpFuncGenerator();
        return iscHttpFuncGenerator.generate(httpItem);
    }

    @Override
    public String name() {
        return "ConvertCurlToHttp";
    }
}
