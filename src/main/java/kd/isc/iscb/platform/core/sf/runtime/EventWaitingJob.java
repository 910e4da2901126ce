/*
 * Wakes service-flow processes that are waiting on a signal once matching event data has arrived,
 * for one hash code at a time. Under a distributed lock named after that hash code, it reads every
 * waiting-data and waiting-signal row in state 'W' or 'F' and pairs them by flow id, node id and
 * signal identifier. For each pair, it either submits a ProcessSignalJob and deletes both rows,
 * marks both 'N' when the process has already closed, or marks both 'F' on any error so a later
 * run picks them up again. If the lock is not obtained, the same work is rescheduled one minute
 * later.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.Triple;

public class EventWaitingJob implements Job {

    private static final Log LOG = LogFactory.getLog(EventWaitingJob.class);

    public static final JobFactory FACTORY = new EventWaitingJobFactory();
    /**
     * Bucket key shared by the signal and data rows this job handles; it also names the lock and
     * is the persisted job parameter.
     */
    private int hash_code;
    private String title;

    public EventWaitingJob(int hash_code, String title) {
        this.hash_code = hash_code;
        this.title = title;
    }

    @Override
    public String getParam() {
        return String.valueOf(hash_code);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public void run() {
        // One lock per hash code keeps two nodes from pairing the same rows at once, and
        // try-with-resources releases it on every path.
        try (DLock lock = DLock.create("/isc/sf/event/" + hash_code).fastMode()) {
            if (lock.tryLock(30000)) {
                Map<Triple<Long, String, String>, DataRow> dataMap = new HashMap<>(4);
                List<DataRow> signalList = new ArrayList<>(4);
                // Both lists are fully loaded and the read connection closed before any job is
                // submitted; each later update opens its own connection.
                loadData(dataMap, signalList);

                createSignalJobs(dataMap, signalList);
            } else {
                LOG.warn("等待分布式锁超时:" + hash_code);
                // 60000 ms after now; the retry job carries the same hash code, so it redoes the
                // whole load.
                Timestamp scheduledTime = new Timestamp(System.currentTimeMillis() + 60000); // 一分钟后重试
                JobEngine.submit(new EventWaitingJob(hash_code, "RETRY:" + hash_code), scheduledTime);
            }
        }
    }

    private void loadData(Map<Triple<Long, String, String>, DataRow> dataMap, List<DataRow> signalList) {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            loadEventData(cn, dataMap);
            loadSignalList(cn, signalList);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * A signal with no data row under its key is skipped and stays in the table for a later run,
     * and one data row may be paired with more than one signal.
     */
    private void createSignalJobs(Map<Triple<Long, String, String>, DataRow> dataMap, List<DataRow> signalList) {
        for (DataRow signalRow : signalList) {
            Long flowId = D.l(signalRow.get("fservice_flow_id"));
            String nodeId = D.s(signalRow.get("fnode_id"));
            String identifier = D.s(signalRow.get("fsignal_identifier"));

            // Example: a signal for flow 7, node "n1", identifier "paid" matches only the data row
            // stored under the key (7, "n1", "paid").
            DataRow dataRow = dataMap.get(new Triple(flowId, nodeId, identifier));
            if (dataRow == null) {
                continue;
            }
            createSignalJob(signalRow, dataRow);
        }
    }

    private void createSignalJob(DataRow signalRow, DataRow dataRow) {
        try {
            long procInstId = D.l(signalRow.get("fservice_process_id"));
            FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
            // A closed process can no longer take a signal, so the pair is parked with the runtime
            // state instead of being woken.
            if (runtime.isClosed()) {
                setIgnored(signalRow, dataRow, runtime.getState());
            } else {
                createSignalJob(procInstId, signalRow, dataRow, runtime.getFlow());
                // Rows are deleted only after submission succeeds; if submit throws, control goes
                // to the catch and the rows are kept as failed.
                setSuccess(signalRow, dataRow);
            }
        } catch (Throwable err) {
            // Catching Throwable means one bad pair is recorded and logged without stopping the
            // loop over the remaining signals.
            setFailed(signalRow, dataRow, err);
            LOG.error("唤醒等待流程失败:" + hash_code, err);
        }
    }

    /**
     * State 'F' is still inside the load filter, so a failed pair is retried each time a job runs
     * for this hash code.
     */
    private void setFailed(DataRow signalRow, DataRow dataRow, Throwable err) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            String sql = "UPDATE t_isc_sf_waiting_signal SET fstate='F', fstack_trace='error', fstack_trace_tag=?, fmodified_time=? WHERE fid=?";
            // The error text goes into fstack_trace_tag, with fstack_trace holding a fixed marker.
            DbUtil.executeUpdate(cn, sql,
                    Arrays.asList(StringUtil.toString(err), now, D.l(signalRow.get("fid"))),
                    Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT));

            sql = "UPDATE t_isc_sf_waiting_data SET fstate='F', fdata=?, fmodified_time=? WHERE fid=?";
            // The data row stores only a fixed note that points readers to the signal row with the
            // same hash code.
            DbUtil.executeUpdate(cn, sql,
                    Arrays.asList("失败原因参考相同哈希码的服务流程等待信号", now, D.l(dataRow.get("fid"))),
                    Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private void createSignalJob(long procInstId, DataRow signalRow, DataRow dataRow, Flow flow) {
        String activityId = D.s(signalRow.get("factivity_id"));
        String number = D.s(signalRow.get("fservice_process_number"));
        Map<String, Object> params = new HashMap<>(4);
        params.put("signal_identifier", D.s(signalRow.get("fsignal_identifier")));
        // fdata_tag holds the event payload as JSON and is handed to the signal job already
        // parsed.
        params.put("data", Json.toObject(D.s(dataRow.get("fdata_tag"))));

        // The flow's mutex is passed on so the signal job runs under the same mutual-exclusion key
        // as the flow's other jobs.
        Job job = new ProcessSignalJob(procInstId, "唤醒流程：" + number, activityId, params, ServiceFlowParser.getMutex(flow));
        JobEngine.submit(job);
    }

    private void setSuccess(DataRow signalRow, DataRow dataRow) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // Deleting both rows stops the pair from being loaded and woken a second time.
            String sql = "DELETE FROM t_isc_sf_waiting_signal WHERE fid=?";
            DbUtil.executeUpdate(cn, sql, Collections.singletonList(D.l(signalRow.get("fid"))), Collections.singletonList(Types.BIGINT));

            sql = "DELETE FROM t_isc_sf_waiting_data WHERE fid=?";
            DbUtil.executeUpdate(cn, sql, Collections.singletonList(D.l(dataRow.get("fid"))), Collections.singletonList(Types.BIGINT));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private void setIgnored(DataRow signalRow, DataRow dataRow, FlowRuntime.State state) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            String message = "流程已结束，状态："+state;

            Timestamp now = new Timestamp(System.currentTimeMillis());
            // State 'N' lies outside the 'W'/'F' load filter, so an ignored pair is never picked
            // up again.
            String sql = "UPDATE t_isc_sf_waiting_signal SET fstate='N', fstack_trace=?, fmodified_time=? WHERE fid=?";
            DbUtil.executeUpdate(cn, sql,
                    Arrays.asList(message, now, D.l(signalRow.get("fid"))),
                    Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT));

            sql = "UPDATE t_isc_sf_waiting_data SET fstate='N', fdata=?, fmodified_time=? WHERE fid=?";
            DbUtil.executeUpdate(cn, sql,
                    Arrays.asList(message, now, D.l(dataRow.get("fid"))),
                    Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private void loadSignalList(Connection cn, List<DataRow> signalList) {
        String sql = "SELECT fid,fservice_flow_id,fservice_process_id,fnode_id,factivity_id,fsignal_identifier,fservice_process_number "
                + " FROM t_isc_sf_waiting_signal WHERE fstate in('W','F') AND fhash_code=?";

        List<DataRow> list = DbUtil.executeList(cn, sql,
                Collections.singletonList(hash_code),
                Collections.singletonList(Types.INTEGER));
        signalList.addAll(list);
    }

    private void loadEventData(Connection cn, Map<Triple<Long, String, String>, DataRow> dataMap) {
        String sql = "SELECT fid,fservice_flow_id,fnode_id,fsignal_identifier,fdata_tag " +
                " FROM t_isc_sf_waiting_data WHERE fstate in('W','F') AND fhash_code=? ORDER BY fcreated_time";

        for (DataRow row : DbUtil.executeList(cn, sql,
                Collections.singletonList(hash_code),
                Collections.singletonList(Types.INTEGER))) {
            Long flowId = D.l(row.get("fservice_flow_id"));
            String nodeId = D.s(row.get("fnode_id"));
            String identifier = D.s(row.get("fsignal_identifier"));
            dataMap.put(new Triple(flowId, nodeId, identifier), row);
        }
    }
}
