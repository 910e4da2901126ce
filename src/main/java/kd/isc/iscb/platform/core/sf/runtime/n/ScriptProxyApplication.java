/*
 * Wraps a ScriptApplication to record the time each script run takes. compile and invoke delegate
 * to the wrapped script. invoke also records the elapsed time against the flow, labelled with the
 * node's id and title.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Map;

import javax.script.ScriptException;

import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.ext.ScriptApplication;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 脚本应用。脚本内容、脚本上下文。
 */
public class ScriptProxyApplication implements Application {
    private ScriptApplication scriptApplication;

    public ScriptProxyApplication(String script) throws ScriptException {
        this.scriptApplication = new ScriptApplication(script);
    }

    public ScriptProxyApplication(String script, Map<String, Object> ctx) {
        this.scriptApplication = new ScriptApplication(script, ctx);
    }

    @Override
    public void compile(VariableScope scope) {
        scriptApplication.compile(scope);
    }

    @Override
    public void invoke(Execution e) {
        ProcessElement define = e.getDefine();
        // Timestamp taken before the script runs, so the recorded interval covers the whole script
        // invocation.
        long start = System.currentTimeMillis();
        try {
            scriptApplication.invoke(e);
        } finally {
            // The label is trimmed to 400 characters, and recording runs in finally so failed runs
            // are also recorded.
            String title = StringUtil.trim("脚本ID【" + define.getId() + "】，脚本标题【" + define.getTitle() + "】", 400);
            IscConsumeInfo.recordOnce(start, e.getRuntime().getFlow(), title);
        }
    }
}
