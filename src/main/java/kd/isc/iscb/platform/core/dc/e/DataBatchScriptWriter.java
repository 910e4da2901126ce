/*
 * Buffers records per thread. On each full batch or commit, it runs the target data script once
 * over the whole batch, with context functions for actions, services, SQL execution and API calls.
 * The script writes results into each record. Afterwards every record gets a $id and a $action
 * save type, derived from its id and type keys. Records are preset to FAILED before the script
 * runs, and the buffer is always cleared after a flush. close refuses to run while records remain
 * buffered, so commit or rollback must come first.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.BotpServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.dc.BatchActionInvoker;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.s.ExecuteBatch;
import kd.isc.iscb.util.connector.s.ExecuteCall;
import kd.isc.iscb.util.connector.s.ExecuteUpdate;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * 同步表使用批量，并且带转换脚本，主要是，脚本里面能调动作，服务等概念。
 * 
 *
 */
public class DataBatchScriptWriter extends AbstractWriter {
    /**
     * Static, so each thread has one buffer shared by every instance of this writer.
     */
    private static final ThreadLocal<List<Map<String, Object>>> batch = new ThreadLocal<>();

    private int batchSize;
    private Script targetScript;

    public DataBatchScriptWriter(DataCopyConsumer param) {
        super(param);
        int batchSize = param.getBatchSize();
        // Sizes of 0 or less become 50, and the cap is 1000: -1 gives 50, 300 stays 300, 5000
        // gives 1000.
        this.batchSize = Math.min(1000, batchSize <= 0 ? 50 : batchSize);

        // 记录执行总批量大小
        param.getCounter().setBatchSize(this.batchSize);

        this.targetScript = param.getTargetDataScript();
    }

    @Override
    public void write(Map<String, Object> data) {
        List<Map<String, Object>> batch = getBatch();
        batch.add(data);
        if (batch.size() >= batchSize) {
            flush();
        }
    }

    @Override
    public void commit() {
        this.flush();
    }

    @Override
    protected void innerClose() {
        // The base close still restores auto-commit after this exception, because it calls
        // innerClose inside try/finally.
        List<Map<String, Object>> batch = getBatch();
        if (batch.size() > 0) {
            throw new IscBizException("关闭前必须调用 commit 或 rollback。");
        }
    }

    @Override
    public boolean rollback(Throwable error) {
        // 记录错误，清空当前缓存
        List<Map<String, Object>> batch = getBatch();
        for (Map<String, Object> tar : batch) {
            param.saveTargetErrorLog(error, tar);
        }

        batch.clear();
        return false;
    }

    private List<Map<String, Object>> getBatch() {
        List<Map<String, Object>> list = batch.get();
        if (list == null) {
            list = new ArrayList<>();
            batch.set(list);
        }

        return list;
    }

    private void presetFailed() {
        List<Map<String, Object>> batch = getBatch();
        for (Map<String, Object> data : batch) {
            data.put("$action", SaveDataType.FAILED);
        }
    }

    private void flush() {
        List<Map<String, Object>> batch = getBatch();
        if (batch.size() == 0) {
            return;
        }

        try {
            this.presetFailed();
            this.executeScript(batch);
        } catch (Throwable e) {
            DataBatchWriter.setFailed(batch, e);
            throw e;
        } finally {
            // Cleared even when the script throws, so a later commit does not send these records
            // again and rollback finds nothing to log.
            batch.clear();
        }
    }

    private void executeScript(List<Map<String, Object>> batch) {
        Map<String, Object> ctx = this.prepareContext(batch);

        targetScript.eval(ctx);

        String targetPrimaryKey = param.getTargetPrimaryKey();
        for (Map<String, Object> data : batch) {
            // 设置目标主键值
            data.put("$id", this.getPkValue(data.get("id"), data.get(targetPrimaryKey)));

            // Reads the type the script stored on the record; a record the script left untouched
            // has no type and ends as UNKNOWN.
            String type = D.s(data.get("type"));
            if (type != null) {
                // 以用户显式输出 action type 为准；没有输出则为未知。
                data.put("$action", SaveDataType.valueOf(type));
            } else {
                data.put("$action", SaveDataType.UNKNOWN);
            }

        }
    }

    /**
     * Chooses the primary-key value first, then id, then an empty string; for pkVal null and id 42
     * the result is 42.
     */
    private Object getPkValue(Object id, Object pkVal) {
        Object val;
        if (pkVal != null) {
            val = pkVal;
        } else if (id != null) {
            val = id;
        } else {
            val = "";
        }
        return val;

    }

    private Map<String, Object> prepareContext(List<Map<String, Object>> batch) {
        Map<String, Object> ctx = new HashMap<>(16);
        // The script receives the live batch list as _tars, so the changes it makes to these maps
        // are the ones read back after eval.
        ctx.put("_tars", batch);

        // The context is built fresh for every flush, and its invokers share this batch's
        // connection and single proxy user.
        ConnectionWrapper cn = param.getTargetConnection();
        ctx.put("$tar", cn);
        ctx.put("params", param.getFilterParams());

        // 以单批次约定是否有代理用户，暂不支持多个代理用户。
        String proxy_user = this.getProxyUser();
        ctx.put("$service", new ServiceInvoker(cn, proxy_user));

        ctx.put("$action", new ActionInvoker(cn, proxy_user));
        ctx.put("$action2", new ActionInvokerWithParams(cn, proxy_user));
        ctx.put("$batch_action", new BatchActionInvoker(cn, proxy_user));

        ctx.put("invokeMicroService", new MicroServiceInvoker());
        ctx.put("IERP_BOTP", new BotpServiceInvoker());
        ctx.put("invokeMicroService2", new MicroServiceInvoker2());

        ctx.put("execute_update", new ExecuteUpdate(true));
        ctx.put("execute_call", new ExecuteCall());
        ctx.put("execute_batch", new ExecuteBatch());
        ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());

        ctx.put("invoke_api", new InvokeAPI());
        return ctx;
    }

    /**
     * 检查是否适应批量传输
     */
    private String getProxyUser() {
        // Same rule as the batch writer: every record must map to one proxy user, with null
        // matching null, otherwise the flush fails before the script runs.
        List<Map<String, Object>> batch = getBatch();
        String proxy_user = null;
        boolean first = true;
        for (Map<String, Object> data : batch) {
            String user = param.getProxyUser(data);
            if (first) {
                proxy_user = user;
                first = false;
            } else if (Objects.equals(proxy_user, user)) {
            } else {
                throw new UnsupportedOperationException(
                    "单批数据只允许使用同一个代理用户，当前使用了多个代理用户（" + proxy_user + ", " + user + "）");
            }
        }
        return proxy_user;
    }
}
