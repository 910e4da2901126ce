/*
 * Runs the configured reader script against one source record. The script sees the record as src,
 * the filter parameters, and the source connection with a service invoker. It also gets helper
 * objects, plus the target connection when the provider is a DataCopyParam. The script's running
 * time is recorded whether or not it throws.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.consume.ConsumeUtil;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.ServiceInvoker;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.util.script.Script;

public class ScriptDataDecorator implements SourceDataDecorator {

    @Override
    public void decorate(Map<String, Object> data, DataCopyProvider param) {
        Script script = param.getReaderScript();
        Map<String, Object> ctx = new LinkedHashMap<>();
        // The record map itself is passed, so changes the script makes to src stay on the record.
        ctx.put("src", data);
        ctx.put("params", param.getFilterParams());
        // Only DataCopyParam providers expose a target, so scripts under other providers find no
        // $tar or $tar_service.
        if (param instanceof DataCopyParam) {
            ConnectionWrapper tar = ((DataCopyParam) param).getTargetConnection();
            ctx.put("$tar", tar);
            ctx.put("$tar_service", new ServiceInvoker(tar, null));
        }
        ConnectionWrapper cn = param.getSourceConnection();
        ctx.put("$src", cn);
        ctx.put("$service", new ServiceInvoker(cn, null));
        ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
        ctx.put("invoke_api", new InvokeAPI());

        long start = System.currentTimeMillis();
        try {
            script.eval(ctx);
        } finally {
            String title = ConsumeUtil.innerGetTitle(param.getSchema(), "reader_script", "【来源数据处理脚本】：");
            IscConsumeInfo.recordOnce(start, param.getSchema(), title);
        }

    }

}
