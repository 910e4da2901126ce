/*
 * Persists and restores service flow process instances kept in the isc_sf_proc_inst entity.
 * Creation builds a FlowRuntime, serializes it into context_tag and saves the record as Created.
 * loadRuntime parses that JSON back and attaches the record so getProcessObj can reach it.
 * setRunning and updateProgress use conditional SQL on fstate and fmodified_time as a claim and a
 * heartbeat. saveState derives a ProcessState from the runtime or an error and rewrites the
 * record, and the log methods add rows to isc_sf_proc_log.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.connector.webapi.DynamicObjectContext;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

public class ProcessRuntime implements Const {

	/**
	 * Rebuilds a runtime from the saved record: the flow definition found via flow_id restores the
	 * JSON in context_tag, so the record must have been written by create or saveState. The
	 * wrapped record is stored under ServiceFlowProcess.NAME for getProcessObj and the $process
	 * script variable.
	 */
	public static FlowRuntime loadRuntime(long id) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_sf_proc_inst");
		String text = obj.getString("context_tag");
		Map<String, Object> json = (Map<String, Object>) Json.toObject(text);
		Flow flow = ServiceFlowParser.getFlow(obj.getLong("flow_id"));
		FlowRuntime runtime = flow.fromJson(json);
		runtime.setTransientProperty(ServiceFlowProcess.NAME, new DynamicObjectContext(obj));
		return runtime;
	}

	/**
	 * Only runtimes from loadRuntime carry the record context this reads.
	 */
	public static DynamicObject getProcessObj(FlowRuntime runtime) {
		DynamicObjectContext ctx = (DynamicObjectContext) runtime.getTransientProperty(ServiceFlowProcess.NAME);
		return ctx.getDynamicObject();
	}

	public static DynamicObjectContext getProcessObjContext(FlowRuntime runtime) {
		return (DynamicObjectContext) runtime.getTransientProperty(ServiceFlowProcess.NAME);
	}

	/**
	 * Claims an instance: the row becomes Running only if it is in currentState, is Failed, or is
	 * Running but untouched for over 65 seconds, and true means this call changed it. For example,
	 * a Running row last modified 70 seconds ago can be taken over, one modified 30 seconds ago
	 * cannot.
	 */
	public static boolean setRunning(long id, ProcessState currentState) {
		String sql = "UPDATE t_isc_sf_proc_inst SET fstate=?,fmodified_time=?  where fid=? and (fstate=? or fstate='"
				+ ProcessState.Failed + "' or (fstate='" + ProcessState.Running + "' and fmodified_time<?))";

		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			Timestamp deadline = new Timestamp(System.currentTimeMillis() - 65000);
			// The value and type lists must match the five placeholders in order: new state,
			// modified time, id, expected state, stale deadline.
			int affected = DbUtil.executeUpdate(cn, sql,
					Arrays.asList(ProcessState.Running.name(), now, id, currentState.name(), deadline),
					Arrays.<Integer>asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR,
							Types.TIMESTAMP));
			return affected == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	public static String getNumber(FlowRuntime runtime) {
		return D.s(runtime.getProperty("number"));
	}

	// 创建流程实例
	public static DynamicObject create(long flowId, Object[] inputs) {
		return create(flowId, inputs, Collections.<String, Object>emptyMap());
	}

	public static DynamicObject create(long flowId, Object[] inputs, Map<String, Object> data) {
		return create(flowId, inputs, data, Collections.<String, Object>emptyMap());
	}

	public static DynamicObject create(long flowId, Object[] inputs, Map<String, Object> data,
			Map<String, Object> properties) {
		return create(flowId, inputs, data, properties, 0, null, null);
	}

	public static DynamicObject createProcById(long flowId, Object[] inputs, Map<String, Object> data,
			Map<String, Object> properties,long procInstId) {
		return createProcById(flowId, inputs, data, properties, 0, null, null,procInstId);
	}

	/**
	 * The shorter overloads supply empty data, empty properties and no parent (0, null, null);
	 * create draws a fresh ID, while createProcById uses the caller's.
	 */
	public static DynamicObject create(long flowId, Object[] inputs, Map<String, Object> data,
			Map<String, Object> properties, long parent_proc_id, String parent_execution_id,
			String parent_execution_name) {
		long procInstId = IDService.get().genLongId();
		return createProcById(flowId, inputs, data, properties, parent_proc_id, parent_execution_id,
				parent_execution_name, procInstId);
	}

	/**
	 * Order: id, flow, Created state and number; then the serialized runtime, which carries the
	 * parent properties; then user, times and parent columns. The save runs inside a NEW_SFP
	 * trace, and the service flow counter is raised only after it returns.
	 */
	private static DynamicObject createProcById(long flowId, Object[] inputs, Map<String, Object> data,
			Map<String, Object> properties, long parent_proc_id, String parent_execution_id,
			String parent_execution_name, long procInstId) {
		String number = Hash.mur2digital32(procInstId);
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_inst");
		setBasics(obj, flowId, number, procInstId);
		properties = prepareParentProcProperties(properties, parent_proc_id, parent_execution_id);
		setRuntimeContext(flowId, inputs, data, procInstId, number, obj, properties);
		setUserAndTime(obj);
		setProcParent(obj, parent_proc_id, parent_execution_id, parent_execution_name);
		TraceStack.run(TraceType.NEW_SFP, obj, new TraceTask() {
			public void run() {
				Util.save(obj);
			}
		});
		IscRuntimeInfo.get().incServiceFlowTotalCount();
		return obj;
	}

	/**
	 * With parent_proc_id 0 the map returns unchanged, possibly null. Otherwise a null or empty
	 * map is replaced by a new HashMap, which also avoids writing into the immutable empty map the
	 * overloads pass; a non-empty map is modified in place and must accept put.
	 */
	private static Map<String, Object> prepareParentProcProperties(Map<String, Object> properties, long parent_proc_id,
			String parent_execution_id) {
		if (parent_proc_id != 0) {
			if (properties == null || properties.isEmpty()) {
				properties = new HashMap<String, Object>(8);
			}
			properties.put("parent_proc_id", parent_proc_id);
			properties.put("parent_execution_id", parent_execution_id);
		}
		return properties;
	}

	private static void setProcParent(DynamicObject obj, long parent_proc_id, String parent_execution_id,
			String parent_execution_name) {
		obj.set("parent_proc_id", parent_proc_id);
		obj.set("parent_execution_id", parent_execution_id);
		obj.set("parent_execution_name", StringUtil.trim(parent_execution_name, 50));
	}

	/**
	 * The runtime shares the record's ID and number, so this JSON is what loadRuntime later
	 * restores.
	 */
	private static void setRuntimeContext(long flowId, Object[] inputs, Map<String, Object> data, long procInstId,
			String number, DynamicObject obj, Map<String, Object> properties) {
		FlowRuntime runtime = newInstance(flowId, procInstId, number, inputs, data);
		setProperties(runtime, properties);
		Map<String, Object> json = runtime.toJson();
		obj.set("context_tag", Json.toString(json, true));
	}

	private static void setProperties(FlowRuntime runtime, Map<String, Object> properties) {
		if (properties != null) {
			for (Map.Entry<String, Object> e : properties.entrySet()) {
				runtime.setProperty(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Creates an unsaved runtime with a fresh ID; unlike create, no record is written.
	 */
	public static FlowRuntime newInstance(long flowId, Object[] inputs, Map<String, Object> data) {
		long procInstId = IDService.get().genLongId();
		String number = Hash.mur32(procInstId);
		return newInstance(flowId, procInstId, number, inputs, data);
	}

	/**
	 * The ID becomes a decimal string; formatDigest and SetRetryOnFailed parse it back with
	 * Long.parseLong.
	 */
	private static FlowRuntime newInstance(long flowId, long procInstId, String number, Object[] inputs,
			Map<String, Object> data) {
		Flow flow = ServiceFlowParser.getFlow(flowId);
		FlowRuntime runtime = flow.newInstance(String.valueOf(procInstId));
		runtime.setProperty("number", number);
		prepareFlowVariables(inputs, data, runtime);
		return runtime;
	}

	private static void setBasics(DynamicObject obj, long flowId, String number, long procInstId) {
		obj.set("id", procInstId);
		obj.set("flow", flowId);
		obj.set("state", ProcessState.Created.name());
		obj.set("number", number);
	}

	/**
	 * data must be non-null; its entries become variables before prepare receives the inputs.
	 */
	private static void prepareFlowVariables(Object[] inputs, Map<String, Object> data, FlowRuntime runtime) {
		for (Map.Entry<String, Object> e : data.entrySet()) {
			runtime.set(e.getKey(), e.getValue());
		}
		runtime.prepare(inputs);
	}

	private static void setUserAndTime(DynamicObject obj) {
		long user = D.l(RequestContext.get().getUserId());
		obj.set("creator", user);
		obj.set("modifier", user);
		Timestamp time = new Timestamp(System.currentTimeMillis());
		obj.set("created_time", time);
		obj.set("modified_time", time);
	}

	public static void saveState(long id, FlowRuntime runtime) {
		ProcessState state = getState(runtime, null);
		saveState(id, runtime, state);
	}

	/**
	 * Logs the error first; a TaskCancelException yields Terminated, any other error Failed.
	 */
	public static void saveState(long id, FlowRuntime runtime, Throwable e) {
		saveErrorLog(id, e, null);
		ProcessState state = getState(runtime, e);
		saveState(id, runtime, state, e);
	}

	public static int saveState(long id, FlowRuntime runtime, ProcessState state) {
		return saveState(id, runtime, state, null);
	}

	/**
	 * If the save throws, it is tried once more with that failure as the error so its message is
	 * stored; a second failure propagates.
	 */
	public static int saveState(long id, FlowRuntime runtime, ProcessState state, Throwable err) {
		try {
			return innerSaveState(id, runtime, state, err);
		} catch (Throwable e) {
			return innerSaveState(id, runtime, state, e);
		}
	}

	/**
	 * Returns -1 for runtimes run without an instance record, otherwise the stored context JSON
	 * length, or 0 with no runtime.
	 */
	private static int innerSaveState(long id, FlowRuntime runtime, ProcessState state, Throwable e) {
		if (runtime != null) {
			// 瞬时运行实例不持久化
			if (ServiceFlowEngine.withoutProcInst(runtime)) {
				return -1;
			}
		}
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_sf_proc_inst");
		obj.set("state", state.name());
		long currentTime = System.currentTimeMillis();
		obj.set("modified_time", new Timestamp(currentTime));
		obj.set("modifier", D.l(RequestContext.get().getUserId()));
		obj.set("server_instance", TaskManager.getInstanceId());
		// exec_time is reset on each save and only filled for Failed or Complete, as current time
		// minus the created time when that is positive.
		obj.set("exec_time", 0);
		if (ProcessState.Failed == state || ProcessState.Complete == state) {
			long createdTime = D.l(obj.getDate("created_time"));
			if (createdTime > 0) {
				obj.set("exec_time", D.i(currentTime - createdTime));
			}
		}
		if (e != null) {
			String cascadeMessage = StringUtil.getCascadeMessage(e);
			obj.set("error_message", StringUtil.trim(cascadeMessage, 200));
		}
		int length;
		if (runtime != null) {
			// context holds the digest limited to 100, context_tag the full JSON and
			// context_length its length.
			obj.set("context", StringUtil.trim(generateDigest(runtime), 100));
			String s = Json.toString(runtime.toJson(), true);
			obj.set("context_tag", s);
			length = s.length();
			obj.set("context_length", length);
		} else {
			obj.set("context", "...");
			length = 0;
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return length;
	}

	/**
	 * Returns "..." when the flow has no digest format and ".." when formatting throws, so the two
	 * cases can be told apart.
	 */
	public static String generateDigest(FlowRuntime runtime) {
		Format format = ServiceFlowParser.getProcessDigest(runtime.getFlow());
		if (format == null) {
			return "...";
		}
		return formatDigest(runtime, format);
	}

	private static String formatDigest(FlowRuntime runtime, Format format) {
		try {
			return format.translate(runtime);
		} catch (Exception e) {
			saveWarnLog(Long.parseLong(runtime.getId()), e, "流程摘要");
			return "..";
		}
	}

	public static ProcessState getState(FlowRuntime runtime) {
		return getState(runtime, null);
	}

	/**
	 * Order: TaskCancelException gives Terminated; any other error, a null runtime or a suspended
	 * one gives Failed; a terminated runtime gives Terminated; one not closed gives Waiting; a
	 * closed one flagged by setCancelling gives Terminated; otherwise Complete.
	 */
	private static ProcessState getState(FlowRuntime runtime, Throwable e) {
		if (e instanceof TaskCancelException) {
			return ProcessState.Terminated;
		}
		if (e == null && runtime != null) {
			if (!runtime.isSuspended()) {
				if (runtime.isTerminated()) {
					return ProcessState.Terminated;
				}
				if (!runtime.isClosed()) {
					return ProcessState.Waiting;
				}
				if (isCancelling(runtime)) {
					return ProcessState.Terminated;
				}
				return ProcessState.Complete;
			}
		}
		return ProcessState.Failed;
	}

	private static boolean isCancelling(FlowRuntime runtime) {
		return D.x(runtime.getTransientProperty("is_cancelling"));
	}

	/**
	 * Makes a closed runtime save as Terminated instead of Complete.
	 */
	public static void setCancelling(FlowRuntime runtime) {
		runtime.setTransientProperty("is_cancelling", true);
	}

	public static int getCurrentLogTotalCount(FlowRuntime runtime) {
		return D.i(runtime.getTransientProperty("CURRENT_TOTAL_COUNT"));
	}

	/**
	 * Counts log entries in a transient runtime property, the same key getCurrentLogTotalCount
	 * reads.
	 */
	public static int increaseLogCountAndGet(FlowRuntime runtime) {
		int logCount = D.i(runtime.getTransientProperty("CURRENT_TOTAL_COUNT"));
		logCount++;
		runtime.setTransientProperty("CURRENT_TOTAL_COUNT", logCount);
		return logCount;
	}

	public static void saveControlLog(long procInstId, String text) {
		saveLog(procInstId, "CONTROL", text);
	}

	/**
	 * Cancellations are logged as CONTROL, not ERROR.
	 */
	public static void saveErrorLog(long procInstId, Throwable e, String node) {
		if (e instanceof TaskCancelException) {
			saveLog(procInstId, "CONTROL", toString(node, e));
		} else {
			saveLog(procInstId, "ERROR", toString(node, e));
		}
	}

	private static void saveLog(long procInstId, String type, String text) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_log");
		obj.set("host", StringUtil.trim(NetUtil.getServerId(), 50));
		obj.set("proc_inst", procInstId);
		obj.set("type", type);
		// content gets the text through StringUtil.trim with limit 50; content_tag receives the
		// full text only when it exceeds 50 characters.
		obj.set("content", StringUtil.trim(text, 50));
		if (text != null && text.length() > 50) {
			obj.set("content_tag", text);
		}
		obj.set("created_time", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { obj });
	}

	public static void saveWarnLog(long procInstId, Throwable e, String node) {
		saveLog(procInstId, "WARN", toString(node, e));
	}

	public static void saveInfoLog(long procInstId, String text) {
		saveLog(procInstId, "INFO", text);
	}

	/**
	 * Prefixes the node name with a full-width colon when given and, for IscBizException, appends
	 * a blank line and its error data.
	 */
	private static String toString(String node, Throwable e) {
		String text = StringUtil.toString(e);
		if (node != null) {
			text = node + "：" + text;
		}
		if (e instanceof IscBizException) {
			text += "\r\n\r\n" + ((IscBizException) e).getData(); // 加上错误数据
		}
		return text;
	}

	/**
	 * Heartbeat: refreshes fmodified_time only while the row is Running, so setRunning does not
	 * see it as stale; false means no Running row with this ID was updated.
	 */
	public static boolean updateProgress(FlowRuntime runtime) {
		long procInstId = D.l(runtime.getId());
		String sql = "UPDATE t_isc_sf_proc_inst SET fmodified_time=? where fid=? and fstate=?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			int affected = DbUtil.executeUpdate(cn, sql,
					Arrays.asList(now, procInstId, ProcessState.Running.name()),
					Arrays.<Integer>asList(Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR));
			return affected == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
