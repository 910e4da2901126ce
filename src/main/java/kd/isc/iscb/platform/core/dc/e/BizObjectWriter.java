/*
 * Writes each record immediately through one business action call, with no buffering or
 * transaction. It stores the target id, save type and entry mappings back into the record map.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;

/**
 * 使用标准接口保存单个对象
 * 
 *
 */
public class BizObjectWriter extends AbstractWriter {

    public BizObjectWriter(DataCopyConsumer param) {
        super(param);
    }

    @Override
    public void write(Map<String, Object> data) {
        // Marked FAILED first, so the record shows failure if the action call throws before the
        // real type is set.
        data.put("$action", SaveDataType.FAILED);

        ConnectionWrapper cn = param.getTargetConnection();
        String meta = param.getTargetSchema().getString("full_name");
        Map<String, List<String>> judgeFields = param.getTargetJudgeFields();
        List<String> actions = param.getTargetActions();
        Map<String, Object> targetActionParams = param.getTargetActionParams();
        String proxy_user = param.getProxyUser(data);

        Response resp =
            cn.getFactory().doBizAction(cn, meta, data, judgeFields, actions, targetActionParams, proxy_user);

        data.put(param.getTargetPrimaryKey(), resp.getId());
        data.put("$action", resp.getType());

        // 用于记录日志用
        data.put("$entry_mapping", resp.getEntryMappings());

    }

    /**
     * Each record is already sent when write returns, so rollback and commit have nothing to do.
     */
    @Override
    public boolean rollback(Throwable error) {
        return false;
    }

    @Override
    public void commit() {

    }

}
