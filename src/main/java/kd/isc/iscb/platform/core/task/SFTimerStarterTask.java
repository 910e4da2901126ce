/*
 * Scheduled job that starts a service flow unless an earlier instance of the same flow is still
 * active. execute reads the flow id, takes a distributed lock keyed by account and flow id, and
 * counts process instances of that flow in Running, Waiting or Created state. If any exist, it
 * saves a process-instance record marked Ignored instead of starting. Otherwise it creates and
 * starts the flow and wraps any failure in a KDException.
 */
package kd.isc.iscb.platform.core.task;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class SFTimerStarterTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		// The parameter must be a String holding a decimal long, or this line throws before the
		// lock is taken.
		long flowId = Long.parseLong((String) params.get("flowid"));
		String key = "/isc/iscb/timer_sf/" + requestContext.getAccountId() + "/" + flowId;
		// The lock covers both the check and the start, so triggers for the same account and flow
		// run them one at a time; try-with-resources releases it.
		try (DLock lock = DLock.create(key).fastMode()) {
			lock.lock();

			if (hasUnFinishedFlowInst(flowId)) {
				saveIgnoredLog(requestContext, flowId);
			} else {
				innerStartFlow(flowId);
			}
		}
	}

	private void saveIgnoredLog(RequestContext rc, long flowId) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_inst");
		long procInstId = IDService.get().genLongId();
		obj.set("id", procInstId);
		obj.set("flow", flowId);
		obj.set("state", ProcessState.Ignored.name());
		// The record's number is derived from its generated id through Hash.mur2digital32.
		obj.set("number", Hash.mur2digital32(procInstId));
		obj.set("creator", rc.getCurrUserId());
		obj.set("modifier", rc.getCurrUserId());
		obj.set("context", "由于当前服务流程存在正在执行的流程实例，本次执行计划已忽略。");
		Timestamp time = new Timestamp(System.currentTimeMillis());
		obj.set("created_time", time);
		obj.set("modified_time", time);

		// A new runtime for the parsed flow, keyed by this record's id, is only serialized into
		// context_tag; it is never started.
		Flow flow = ServiceFlowParser.getFlow(flowId);
		FlowRuntime runtime = flow.newInstance(String.valueOf(procInstId));
		Map<String, Object> json = runtime.toJson();
		obj.set("context_tag", Json.toString(json, true));
		SaveServiceHelper.save(new DynamicObject[] {obj});
	}

	private boolean hasUnFinishedFlowInst(long flowId) {
		String sql = "SELECT count(*) FROM t_isc_sf_proc_inst WHERE freleased_flow = ? and fstate in (?,?,?)";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			List<Object> values = Arrays.asList(flowId, "Running", "Waiting", "Created");
			List<Integer> types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
			// Any positive count, for example one Running instance, makes execute save an Ignored
			// record instead.
			int count = D.i(DbUtil.executeScalar(cn, sql, values, types));
			return count > 0;
		} finally {
			DbUtil.close(cn);
		}
	}

	private void innerStartFlow(long flowId) {
		try {
			ServiceFlowEngine.createAndStart(flowId, null);
		} catch (Exception e) {
			throw new KDException(e, new ErrorCode("iscb", "服务编排定时启动异常"));
		}
	}

}
