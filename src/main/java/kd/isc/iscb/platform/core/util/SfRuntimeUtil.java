/*
 * Loads a service flow process runtime and lets a user change one variable of a failed process
 * instance. updateVar sets the new value on the in-memory runtime and writes the runtime back with
 * an update. That update succeeds only if the row is still in the Failed state and unchanged since
 * lastUpdateTime. A control log is recorded only when that update hits a row.
 */
package kd.isc.iscb.platform.core.util;

import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.form.IFormView;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.i.AbstractSimpleDataType;
import kd.isc.iscb.util.dt.i.UnknownType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class SfRuntimeUtil {

    public static FlowRuntime getFlowRuntime(IFormView view) {

        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        // The process instance id comes from the form's custom parameter proc_inst_id, and a value
        // of 0 is rejected before loading.
        long procInstId = D.l(params.get("proc_inst_id"));
        if (procInstId == 0) {
            throw new IscBizException("流程实例ID为空");
        }
        return ProcessRuntime.loadRuntime(procInstId);
    }


    public static void updateVar(long procInstId, String varName, Object newVal, RequestContext ctx, Timestamp lastUpdateTime) {

        FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
        Variable variable = runtime.getFlow().getVariable(varName);
        DataType type = variable.getType();
        // The old value is read before the set so the control log can show both values.
        Object oldVal = runtime.get(varName);
        newVal = setNewValToRuntime(varName, newVal, runtime, type);
        // If the row changed or left the Failed state, nothing is written and an error asks the
        // user to refresh. By that point the in-memory runtime already holds the new value.
        if (updateProcInstInDb(procInstId, runtime, ctx, lastUpdateTime)) {
            ProcessRuntime.saveControlLog(procInstId, getLogInfo(varName, newVal, oldVal, ctx.getUserName()));
        } else {
            throw new IscBizException("流程数据已经发生变化，请刷新流程后重新操作");
        }
    }


    private static Object setNewValToRuntime(String varName, Object newVal, FlowRuntime runtime, DataType type) {
        try {
            // Only simple data types take the value as given. Other types, including unknown ones,
            // are parsed as JSON from the value's string form, such as "[1,2]" for a multi-valued
            // variable.
            if (type instanceof UnknownType || !(type instanceof AbstractSimpleDataType)) {
                newVal = Json.toObject(D.s(newVal));
            }

            runtime.set(varName, newVal);
            return newVal;
        } catch (Exception e) {
            // Parse and set errors are rethrown as a business error telling the user to match the
            // variable's type and multiplicity.
            throw new IscBizException("修改变量值失败，请根据数据类型及是否多值调整好修改值", e);
        }
    }


    private static boolean updateProcInstInDb(long procInstId, FlowRuntime runtime, RequestContext ctx, Timestamp lastUpdateTime) {

        // The where clause is an optimistic check: fstate must be "Failed" and fmodified_time must
        // equal the timestamp the caller read.
        String updateSql = "update T_ISC_SF_PROC_INST set fmodifier = ?,fmodified_time = ?,fcontext = ? ,fcontext_tag = ? where fid = ? and fstate = ? and fmodified_time = ?";
        // fcontext receives the digest passed through StringUtil.trim with limit 100, while
        // fcontext_tag receives the full runtime JSON.
        String digest = StringUtil.trim(ProcessRuntime.generateDigest(runtime), 100);
        String contextTag = Json.toString(runtime.toJson(), true);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        List<Object> values = Arrays.asList(
                ctx.getUserId(),
                now,
                digest,
                contextTag,
                procInstId,
                "Failed",
                lastUpdateTime);
        // Types line up one-to-one, in order, with the values above and the placeholders in the
        // SQL.
        List<Integer> types = Arrays.asList(
                Types.BIGINT,
                JDBCType.TIMESTAMP.getVendorTypeNumber(),
                Types.VARCHAR,
                Types.VARCHAR,
                Types.BIGINT,
                Types.VARCHAR,
                JDBCType.TIMESTAMP.getVendorTypeNumber());
        Connection cn = TX.getConnection("ISCB", false, new String[1]);
        try {
            int i = DbUtil.executeUpdate(cn, updateSql, values, types);
            // Exactly one updated row means success; zero means the state or timestamp check
            // failed.
            return i == 1;
        } finally {
            // The connection is closed in finally, whether the update succeeds or throws.
            DbUtil.close(cn, true);
        }
    }

    private static String getLogInfo(String varName, Object newVal, Object oldVal, String userName) {
        // Both values are passed through StringUtil.trim with limit 8000 and placed on separate
        // CRLF-delimited lines.
        return "变量（" + varName + "）的内容改变了。修改人："
                + userName
                + "\r\n新值："
                + StringUtil.trim(newVal, 8000)
                + "\r\n原值："
                + StringUtil.trim(oldVal, 8000);
    }
}
