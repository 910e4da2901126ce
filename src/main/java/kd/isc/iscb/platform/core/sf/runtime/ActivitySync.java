/*
 * Records per-node execution status in the flow runtime as the engine reports node lifecycle
 * events. Each event writes string values such as state, start and end time and elapsed
 * milliseconds into a map stored in the runtime property "acts" and keyed by node id. Each
 * transition that was taken is marked in the property "trans". Nodes inside a sub-flow use
 * property names prefixed with the parent node id. started also saves the runtime as a periodic
 * heartbeat and rejects contexts larger than the query result size limit. getTraceInfo turns the
 * recorded values into a labeled map for trace display.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.connector.s.QueryList;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;
import kd.isc.iscb.util.script.LifeScriptEngine;

public class ActivitySync implements NodeExecutionSync {

    /**
     * Transient runtime property holding the time of the last heartbeat save, compared against an
     * interval in milliseconds.
     */
    private static final String PRIOR_SYNC_TIME = "prior_sync_time";
    private static final String KEY_STATE = "state";
    public static final String KEY_START_TIME = "start_time", KEY_END_TIME = "end_time", KEY_ELAPSED = "elapsed", KEY_TOTAL_ELAPSED = "total_elapsed", KEY_INFO = "info";

    @Override
    public String newId(VariableScope define, FlowRuntime runtime) {
        return null;
    }

    @Override
    public void begin(Execution e) {
        setPath(e);
        setState(e, KEY_STATE, "arrived");
        increaseCounter(e);
    }

    @Override
    public void complete(Execution e) {
        // A true manual_complete property on the execution records manual_complete instead of
        // complete.
        String state = D.x(e.getProperty("manual_complete")) ? "manual_complete" : "complete";
        setState(e, KEY_STATE, state);
        setState(e, KEY_END_TIME, new Timestamp(System.currentTimeMillis()).toString());
        setElapsedTime(e);
    }

    @Override
    public void suspend(Execution e) {
        setState(e, KEY_STATE, "suspended");
    }

    @Override
    public void resume(Execution e) {
        setState(e, KEY_STATE, "running");
    }

    @Override
    public void fail(Execution e) {
        setState(e, KEY_STATE, "failed");
        setState(e, KEY_END_TIME, new Timestamp(System.currentTimeMillis()).toString());
        setElapsedTime(e);

    }

    @Override
    public void terminate(Execution e) {
        // A node already recorded as complete keeps that state; any other state, including
        // manual_complete, becomes terminated; no elapsed time is recorded here.
        if (!"complete".equals(getState(e, KEY_STATE))) {
            setState(e, KEY_STATE, "terminated");
        }
        setState(e, KEY_END_TIME, new Timestamp(System.currentTimeMillis()).toString());
    }

    @Override
    public void reenter(Execution e) {
        setPath(e);
    }

    @Override
    public void ready(Execution e) {
        // start_time is set here, and setElapsedTime later measures the duration from it.
        setState(e, KEY_STATE, "ready");
        setState(e, KEY_START_TIME, new Timestamp(System.currentTimeMillis()).toString());
    }

    /**
     * On the first call the value is initialized to now, so the first started event never saves,
     * because the difference is 0.
     */
    private long getPriorSyncTime(FlowRuntime runtime) {
        Long prior = (Long) runtime.getTransientProperty(PRIOR_SYNC_TIME);
        if (prior == null) {
            prior = LifeScriptEngine.getNow();
            runtime.setTransientProperty(PRIOR_SYNC_TIME, prior);
        }
        return prior;
    }

    /**
     * A node with no children and no callback is recorded as complete at once; any other node is
     * recorded as started.
     */
    static void setAppStarted(Execution e) {
        Node node = (Node) e.getDefine();
        if (node.getChildren().isEmpty() && node.getCallback() == null) {
            setState(e, KEY_STATE, "complete");
        } else {
            setState(e, KEY_STATE, "started");
        }
    }

    static void setPriorSyncTime(FlowRuntime runtime) {
        runtime.setTransientProperty(PRIOR_SYNC_TIME, LifeScriptEngine.getNow());
    }

    @Override
    public void started(Execution e) {
        setAppStarted(e);

        // 按间隔定时保存执行状态
        FlowRuntime runtime = e.getRuntime();
        long prior = getPriorSyncTime(runtime);
        // Example: auto_save_time 2 gives max(2,5)*1000 = 5000 ms; 30 gives 30000 ms; a missing
        // value gives 0, so 5000 ms.
        int time = Math.max(D.i(e.getRuntime().getFlow().getAttribute("auto_save_time")), 5) * 1000;// 最小5秒
        if (LifeScriptEngine.getNow() - prior < time) return;

        // 保存心跳
        long procInstId = Long.parseLong(runtime.getId());
        int length = ProcessRuntime.saveState(procInstId, runtime, ProcessState.Running);

        //检测是否超过 ISC_QUERY_MAX_SIZE
        int threshold = QueryList.getResultSetMaxSize();
        // The check runs after the save, and the prior sync time is not reset when it throws, so
        // the next started event saves again.
        if (length > threshold) {
            throw new IscBizException("服务流程的上下文内容超过了上限“" + threshold + "字符”。建议解决办法：调整服务流程设计，减少流程变量中存放的内容；或联系管理员调整JVM系统参数 ISC_QUERY_MAX_SIZE 增加上限。");
        }

        setPriorSyncTime(runtime);
    }

    @Override
    public void leapOver(Execution e) {
        setState(e, KEY_STATE, "ignored");
        setState(e, KEY_END_TIME, new Timestamp(System.currentTimeMillis()).toString());
        setElapsedTime(e);
    }

    private void setElapsedTime(Execution e) {
        // start_time is stored as a Timestamp string and parsed back; without it no elapsed time
        // is recorded.
        Timestamp started = D.t(getState(e, KEY_START_TIME));
        if (started == null) return;
        long elapsed = System.currentTimeMillis() - started.getTime();
        if (elapsed <= 0) return;// 不记录错误的计时
        // Example: a previous total of 300 and a run of 200 ms give elapsed 200 and total_elapsed
        // 500, so repeated runs accumulate.
        long total_elapsed = D.l(getState(e, KEY_TOTAL_ELAPSED)) + elapsed;
        setState(e, KEY_ELAPSED, String.valueOf(elapsed));
        setState(e, KEY_TOTAL_ELAPSED, String.valueOf(total_elapsed));
    }

    /**
     * Returns null when the acts map or this node's entry does not exist yet.
     */
    @SuppressWarnings("unchecked")
    public static String getState(Execution e, String key) {
        String name = getStatePropertyName(e, "acts");
        Map<String, Object> acts = (Map<String, Object>) e.getRuntime().getProperty(name);
        if (acts == null) return null;
        String id = e.getDefine().getId();
        Map<String, String> info = (Map<String, String>) acts.get(id);
        if (info == null) return null;
        return info.get(key);
    }

    /**
     * The acts map is a LinkedHashMap, so nodes keep the order in which they were first recorded;
     * the node's map is put back after every update.
     */
    @SuppressWarnings("unchecked")
    public static void setState(Execution e, String key, String value) {
        String name = getStatePropertyName(e, "acts");
        Map<String, Object> acts = (Map<String, Object>) e.getRuntime().getProperty(name);
        if (acts == null) {
            acts = new LinkedHashMap<>();
            e.getRuntime().setProperty(name, acts);
        }
        String id = e.getDefine().getId();
        Map<String, Object> info = (Map<String, Object>) acts.get(id);
        if (info == null) info = new HashMap<>();
        info.put(key, value);
        acts.put(id, info);
    }

    /**
     * Reads the unprefixed acts property by the given node id. A node run at most once shows its
     * single start, end and elapsed time; a node run several times shows the run count, total
     * elapsed time and the last run's times.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getTraceInfo(FlowRuntime runtime, String nodeId) {
        Map<String, Object> data = new LinkedHashMap<>(16);
        data.put("节点名称", runtime.getFlow().getNode(nodeId).getTitle());
        Map<String, Object> acts = (Map<String, Object>) runtime.getProperty("acts");
        if (acts != null) {
            Map<String, Object> info = (Map<String, Object>) acts.get(nodeId);
            if (info != null) {
                data.put("节点状态", info.get(KEY_STATE));
                int count = D.i(info.get("count"));// 该节点已经执行的次数
                if (count <= 1) {
                    data.put("开始时间", info.get(KEY_START_TIME));
                    data.put("结束时间", info.get(KEY_END_TIME));
                    data.put("执行耗时", TraceType.getTime(D.i(info.get(KEY_ELAPSED))));
                } else {
                    data.put("执行次数", count);
                    data.put("累计执行耗时", TraceType.getTime(D.i(info.get(KEY_TOTAL_ELAPSED))));
                    data.put("最后一次开始时间", info.get(KEY_START_TIME));
                    data.put("最后一次结束时间", info.get(KEY_END_TIME));
                    data.put("最后一次执行耗时", TraceType.getTime(D.i(info.get(KEY_ELAPSED))));
                }
            }
        }
        return data;
    }

    /**
     * Assumes the acts map and this node's entry exist, which begin ensures by calling setState
     * first; the count is stored as an Integer.
     */
    @SuppressWarnings("unchecked")
    private void increaseCounter(Execution e) {
        String name = getStatePropertyName(e, "acts");
        Map<String, Object> acts = (Map<String, Object>) e.getRuntime().getProperty(name);
        String id = e.getDefine().getId();
        Map<String, Object> info = (Map<String, Object>) acts.get(id);
        info.put("count", D.i(info.get("count")) + 1);
    }

    /**
     * Marks the incoming transition as taken; an execution without a transition id records
     * nothing.
     */
    @SuppressWarnings("unchecked")
    private void setPath(Execution e) {
        String id = e.getTransitionId();
        if (id == null) return;

        String name = getStatePropertyName(e, "trans");
        Map<String, String> trans = (Map<String, String>) e.getRuntime().getProperty(name);
        if (trans == null) {
            trans = new LinkedHashMap<>();
            e.getRuntime().setProperty(name, trans);
        }
        trans.put(id, "true");
    }

    /**
     * Walks up from the parent to the first ancestor whose define id is "$" (one must exist), then
     * takes that ancestor's parent. If it belongs to a different flow than this node, the name is
     * prefixed with its id, so a node in a sub-flow under parent node sub1 uses sub1/acts.
     */
    private static String getStatePropertyName(Execution e, String name) {
        // 子流程中的节点运行数据加上父节点前缀，避免与外层流程重复
        Execution parent = e.getParent();
        while (!"$".equals(parent.getDefine().getId())) {
            parent = parent.getParent();
        }
        parent = parent.getParent();
        if (parent != null) {
            ProcessElement parentDefine = parent.getDefine();
            ProcessElement define = e.getDefine();
            if (parentDefine.getFlow() != define.getFlow()) {
                name = parentDefine.getId() + '/' + name;
            }
        }
        return name;
    }
}
