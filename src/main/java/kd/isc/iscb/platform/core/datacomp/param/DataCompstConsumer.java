/*
 * Adapts a DataCopyParam to the AbstractDataCopyConsumer contract so comparison code can use
 * copy-consumer hooks. The counter, judge fields, target handler and script, break-on-error flag,
 * entry tables, connection, target fields, actions, task info and filter parameters are read from
 * the wrapped parameter on each call. The remaining hooks return fixed values that turn off
 * message-queue output, batching, rollback, business batch actions, publisher queues and proxy
 * users.
 */
package kd.isc.iscb.platform.core.datacomp.param;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.meta.AbstractDataCopyConsumer;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;

public class DataCompstConsumer extends AbstractDataCopyConsumer {

    /**
     * Supplies every delegated value and is never replaced after construction; because each getter
     * reads it on every call, later changes to the parameter object show through.
     */
    private DataCopyParam copyParam;

    /**
     * The metadata object goes only to the superclass; copyParam is stored without a null check,
     * so a null parameter fails on the first delegated call.
     */
    public DataCompstConsumer(DynamicObject meta, DataCopyParam copyParam) {
        super(meta);
        this.copyParam = copyParam;
    }

    @Override
    public kd.isc.iscb.util.io.Counter getCounter() {
        return copyParam.getCounter();
    }

    @Override
    public Map<String, List<String>> getTargetJudgeFields() {
        return copyParam.getTargetJudgeFields();
    }

    /**
     * The body is empty, so target errors handed to this consumer are not recorded here.
     */
    @Override
    public void saveTargetErrorLog(Throwable error, Map<String, Object> tar) {}

    @Override
    public List<String> getJudgeFields() {
        return copyParam.getJudgeFields();
    }

    @Override
    public boolean targetToMQ() {
        return false;
    }

    @Override
    public boolean targetIsMQS() {
        return false;
    }

    @Override
    public String getDataProducerDesc() {
        return null;
    }

    @Override
    public String getTargetDataHandler() {
        return copyParam.getTargetDataHandler();
    }

    @Override
    public Script getTargetDataScript() {
        return copyParam.getTargetDataScript();
    }

    /**
     * Reports non-batch mode; getBatchSize below likewise returns a fixed 0.
     */
    @Override
    public boolean isBatchMode() {
        return false;
    }

    @Override
    public boolean isRollbackOnError() {
        return false;
    }

    @Override
    public boolean isBreakOnError() {
        return copyParam.isBreakOnError();
    }

    @Override
    public Map<String, Pair<Table, String>> getTargetEntryTables() {
        return copyParam.getTargetEntryTables();
    }

    @Override
    public boolean supportsBizBatchAction() {
        return false;
    }

    @Override
    public DynamicObject getPublisherQueue() {
        return null;
    }

    @Override
    public List<DynamicObject> getPublisherQueueList() {
        return null;
    }

    @Override
    public ConnectionWrapper getTargetConnection() {
        return copyParam.getTargetConnection();
    }

    @Override
    public Collection<String> getTargetFields(String table_name) {
        return copyParam.getTargetFields(table_name);
    }

    @Override
    public String getProxyUser(Map<String, Object> data) {
        return null;
    }

    @Override
    public List<String> getTargetActions() {
        return copyParam.getTargetActions();
    }

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public Pair<String, String> getTaskInfo() {
        return copyParam.getTaskInfo();
    }

    @Override
    public Map<String, Object> getFilterParams() {
        return copyParam.getFilterParams();
    }

}
