/*
 * Buffers records per thread and sends each full batch to one batch business action on the target
 * connection. It writes each record's target id, save type, entry mappings and error text back
 * into the record. Records are marked FAILED before the call, so any exception leaves them failed,
 * and the buffer is cleared after every flush attempt. A batch must share one proxy user. Any
 * record-level error becomes a BizBatchException, thrown after all records are annotated. commit
 * flushes what remains; rollback logs it and discards it.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;

/**
 * 调用动作接口批量写数据
 * 
 *
 */
public class BizBatchWriter extends AbstractWriter {
    /**
     * Static, so each thread has one buffer shared by every BizBatchWriter instance on that
     * thread.
     */
    private static final ThreadLocal<List<Map<String, Object>>> batch = new ThreadLocal<>();
    private int batchSize;

    public BizBatchWriter(DataCopyConsumer param) {
        super(param);
        int batchSize = param.getBatchSize();
        // Sizes of 1 or less become 50, and anything above 30000 is capped: 0 gives 50, 200 stays
        // 200, 50000 gives 30000.
        this.batchSize = Math.min(30000, batchSize <= 1 ? 50 : batchSize);

        // 记录执行总批量大小
        param.getCounter().setBatchSize(this.batchSize);

    }

    @Override
    public void write(Map<String, Object> data) {

        List<Map<String, Object>> batch = getBatch();
        batch.add(data);
        if (batch.size() >= batchSize) {
            flush();
        }
    }

    private List<Map<String, Object>> getBatch() {
        List<Map<String, Object>> list = batch.get();
        if (list == null) {
            list = new ArrayList<>();
            batch.set(list);
        }

        return list;

    }

    private void flush() {
        List<Map<String, Object>> batch = getBatch();
        if (batch.size() == 0) {
            return;
        }

        try {
            this.presetFailed();
            List<Response> responses = this.callBatchAction(batch);

            this.setResponse(batch, responses);

        } catch (Throwable e) {

            DataBatchWriter.setFailed(batch, e);
            throw e;

        } finally {
            // Cleared even on failure, so a later rollback finds an empty buffer and logs nothing
            // for this batch.
            batch.clear();
        }
    }

    /**
     * 调批量动作
     * 
     * @param batch
     * @return
     */
    private List<Response> callBatchAction(List<Map<String, Object>> batch) {
        String proxy_user = this.getProxyUser();
        ConnectionWrapper cn = param.getTargetConnection();
        String meta = param.getTargetSchema().getString("full_name");
        Map<String, List<String>> judgeFields = param.getTargetJudgeFields();
        // 暂时只考虑一个动作
        String action = param.getTargetActions().get(0);
        String pk = param.getTargetPrimaryKey();
        Map<String, Object> targetActionParams = param.getTargetActionParams();

        List<Response> responses = cn.getFactory().doBatchBizAction(cn, meta, batch, pk, judgeFields, action,
            targetActionParams, proxy_user);
        return responses;
    }

    private void setResponse(List<Map<String, Object>> batch, List<Response> responses) {
        String errorMessage = null;
        for (int i = 0; i < batch.size(); i++) {
            Map<String, Object> data = batch.get(i);
            // Responses are matched to records by position, so the factory must return at least
            // one response per record, in the same order.
            Response resp = responses.get(i);
            data.put(param.getTargetPrimaryKey(), resp.getId());
            data.put("$action", resp.getType());

            // 用于记录日志用
            data.put("$entry_mapping", resp.getEntryMappings());

            // 记录目标错误信息
            String error = resp.getErrorMessage();
            if (error != null) {
                DynamicObject cfg = param.getTargetConnection().getConfig();
                String remark = ConnectionWrapper.generateDbLinkRemark(cfg);
                // Only the last failing record's message survives in errorMessage and becomes the
                // exception text; each failing record keeps its own message.
                errorMessage = error = ConnectionWrapper.compositeNewMessage(error, remark);
                data.put("$error_message", error);
            }
        }
        
        // 批次任一记录出错，则标记为异常执行
        if(errorMessage!=null) {
            throw new BizBatchException(errorMessage);
        }

    }

    /**
     * 检查是否适应批量传输
     */
    private String getProxyUser() {
        List<Map<String, Object>> batch = getBatch();
        String proxy_user = null;
        boolean first = true;
        // All records must resolve to the same proxy user, with null matching null. Users A, A, B
        // throw at the third record, and an empty batch yields null.
        for (Map<String, Object> data : batch) {
            String user = param.getProxyUser(data);
            if (first) {
                proxy_user = user;
                first = false;
            } else if (Objects.equals(proxy_user, user)) {
            } else {
                throw new UnsupportedOperationException(
                    "单据使用了多个代理用户（" + proxy_user + ", " + user + "），请禁用批量处理接口。");
            }
        }
        return proxy_user;
    }

    /**
     * 设置为出错状态
     */
    private void presetFailed() {
        List<Map<String, Object>> batch = getBatch();
        for (Map<String, Object> data : batch) {
            data.put("$action", SaveDataType.FAILED);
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
        // Returns false because nothing is undone; only error logs are saved for the buffered
        // records.
        return false;
    }
    
    @Override
    public void commit() {
        this.flush();
    }
}
