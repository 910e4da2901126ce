/*
 * Starts workflows for business records and reads their workflow status, either through
 * WorkflowServiceHelper or directly from the workflow tables on the "wfs" route. initiateWorkflow
 * skips records that already have process status and triggers the rest under the context set up by
 * ContextUtil for bbc, then restores the caller's context. getWorkflowState runs two queries, one
 * over live execution rows and one over ended history rows. Each query gets a parameterized IN
 * list from setFilter and is mapped to WorkflowInfo by getWorkflowInfos. getWfState turns
 * suspension codes into state names.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.isc.iscb.platform.core.connector.WorkflowInfo;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public final class ExecuteWfUtil {

	/**
	 * 发起工作流（已有流程的单据跳过）
	 * 
	 * @param entity       工作流单据实体
	 * @param wfkey        工作流操作编码
	 * @param idList       业务单据ID
	 * @param bbc          代理用户
	 * @param param        额外的参数，map 格式，k代表参数的名称，v代表参数的值
	 * @return
	 */
	public static List<WorkflowInfo> initiateWorkflow(String entity, String wfkey, List<String> idList, String bbc, Map<String, Object> param) {
		// Status for every id is fetched in one call, before the context is switched.
		Map<String, List<BizProcessStatus>> bizProcessStatus = WorkflowServiceHelper.getBizProcessStatus(idList.toArray(new String[0]));

		// The current context is captured so the finally block can restore it even if a trigger
		// throws.
		RequestContext rc = RequestContext.get();
		try {
			ContextUtil.restoreAndGetContext(rc, bbc);
			for (String id : idList) {
				List<BizProcessStatus> status = bizProcessStatus.get(id);
				// A non-empty status list means a process already exists for this id, so it is not
				// triggered again.
				if (status != null && status.size() > 0) {
					continue;
				}
				WorkflowServiceHelper.tryTriggerProcess(id, wfkey, entity, param);
			}
		} finally {
			RequestContextCreator.restoreForMQ(rc);
		}

		return null;
	}

	/**
	 * 查询工作流状态
	 * 
	 * @param idList
	 * @return
	 */
	public static List<WorkflowInfo> getStatusByIds(List<String> idList) {
		// Makes one service call per id; ids with no instance properties are left out, so the list
		// can be shorter than idList.
		List<WorkflowInfo> list = new ArrayList<>(idList.size());
		for (String id : idList) {
			Map<String, Object> row = WorkflowServiceHelper.getProcessInstancePropertiesByBusinesskey(id);
			if (null != row) {
				WorkflowInfo info = new WorkflowInfo(D.s(row.get("processInstanceId")), D.s(row.get("name")),
						WorkflowInfo.State.valueOf(getWfState(D.s(row.get("suspensionState")))), D.s(row.get("businessKey")),
						D.t(row.get("createDate")), null, D.s(row.get("procdefid")));
				list.add(info);
			}
		}
		return list;
	}

	/**
	 * A null code maps to "Completed", and "1", "2" and "3" map to Running, Suspended and
	 * Completed. Any other code yields null.
	 */
	private static String getWfState(String suspensionState) {
		if (suspensionState == null) {
			return "Completed";
		}
		String value = null;
		switch (suspensionState) {
		case "1":
			value = "Running";
			break;
		case "2":
			value = "Suspended";
			break;
		case "3":
			value = "Completed";
			break;
		default:
			break;
		}
		return value;
	}

	/**
	 * 查询工作流状态（直接查询工作流表）
	 * 
	 * @param idList
	 * @return
	 */
	public static List<WorkflowInfo> getWorkflowState(List<String> idList) {
		// The connection comes from the "wfs" route and is closed in the finally block, whether
		// the queries succeed or fail.
		Connection conn = TX.getConnection("wfs", true);
		try {
			StringBuilder sql = new StringBuilder(
					"select fprocinstid processInstanceId,fbusinesskey businessKey,fprocdefid procdefid," +
							"fsuspensionstate suspensionState,fcreatedate createDate,fmodifydate,fname name " +
							" from t_wf_execution where fprocinstid in ");
			// Rows still in t_wf_execution, whose suspension code gives Running or Suspended.
			List<WorkflowInfo> list = getWorkflowInfos(idList, conn, sql); // 正在进行中的工作流

			// A new builder is needed because setFilter appends the IN list to the builder it is
			// given. This query selects no suspensionstate column, so getWfState receives null and
			// every ended instance maps to Completed.
			sql = new StringBuilder(
					"SELECT fprocinstid processInstanceId,fbusinesskey businessKey,fprocdefid procdefid," +
							"fcreatedate createDate,fmodifydate,fname name,fendtime FROM t_wf_hiprocinst  where fendtime is not null and fprocinstid in ");
			list.addAll(getWorkflowInfos(idList, conn, sql)); // 已经到达结束节点的工作流
			return list;
		} catch (Exception e) {
			// Any failure, including SQL errors, is rethrown wrapped in IscBizException.
			throw new IscBizException(e);
		} finally {
			DbUtil.close(conn);
		}

	}

	private static List<WorkflowInfo> getWorkflowInfos(List<String> idList, Connection conn, StringBuilder sql) {
		List<Object> values = new ArrayList<>(idList.size());
		List<Integer> types = new ArrayList<>(idList.size());
		setFilter(idList, values, types, sql);

		List<DataRow> rows = DbUtil.executeList(conn, sql.toString(), values, types);
		List<WorkflowInfo> list = new ArrayList<>(rows.size());
		for (DataRow row : rows) {
			WorkflowInfo info = new WorkflowInfo(//
					D.s(row.get("processinstanceid")), D.s(row.get("name")),
					WorkflowInfo.State.valueOf(getWfState(D.s(row.get("suspensionstate")))), D.s(row.get("businesskey")), D.t(row.get("createdate")),
					null, D.s(row.get("procdefid")));
			list.add(info);
		}
		return list;
	}

	/**
	 * Appends one "?" per id, binds each as BIGINT and parses the value with D.l. For example, ids
	 * ["11","12"] append " (?,?)" with values [11,12]; an empty list appends " ()".
	 */
	private static void setFilter(List<String> idList, List<Object> values, List<Integer> types, StringBuilder sb) {
		sb.append(" (");
		for (int i = 0; i < idList.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('?');
			types.add(Types.BIGINT);
			values.add(D.l(idList.get(i)));
		}
		sb.append(')');
	}
}
