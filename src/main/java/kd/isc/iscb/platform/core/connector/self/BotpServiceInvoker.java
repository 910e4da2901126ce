/*
 * Script function IERP_BOTP that pushes source bills to a target entity through the BOTP
 * conversion service, saves the result and returns the single target bill id. call checks the
 * argument count and wraps innerCall in a TraceStack task labelled "source->target|ids". innerCall
 * builds PushArgs from the optional fourth Map argument, attaches the selected rows, pushes and
 * saves, optionally as a proxy user. It then turns failed bill reports into an exception and
 * requires exactly one target id.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.trace.TraceTask;

public class BotpServiceInvoker implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // Arguments are the source entity, the target entity, a bill id or a List of ids, and an
        // optional params Map.
        if (args.length > 4 || args.length < 3) {
            throw new IllegalArgumentException(
                    "IERP_BOTP函数应为3个或4个参数：源单实体编码（String）、目标实体编码（String）, 源单据ID（Object）, 参数（可选，Map）。");
        }
        String srcEntityNumber = D.s(args[0]);
        String tarEntityNumber = D.s(args[1]);
        Object billIds = args[2];
        String number = srcEntityNumber + "->" + tarEntityNumber + "|" + billIds;
        return TraceStack.run(TraceType.IERP_BOTP, number, 0L, new TraceTask() {
            @Override
            public Object invoke() {
                return innerCall(args, srcEntityNumber, tarEntityNumber, billIds);
            }
        });
    }

    private Object innerCall(Object[] args, String srcEntityNumber, String tarEntityNumber, Object billIds) {
        // Without a fourth argument params is an empty map, so getPushArgs sets only the entity
        // numbers and getOne adds no entry key.
        Map<String, Object> params = Collections.emptyMap();
        if (args.length > 3) {
            if (!(args[3] instanceof Map)) {
                throw new IllegalArgumentException("第4个参数参数应该是Map格式");
            }
            params = (Map<String, Object>) args[3];
        }

        PushArgs pushArgs = getPushArgs(srcEntityNumber, tarEntityNumber, params);
        List<ListSelectedRow> selectedRows = getSelectedRows(billIds, params);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = pushAndSave(params, pushArgs);
        validResult(pushResult);

        Set<Object> targetBillIds = pushResult.getTargetBillIds();
        // Zero or several target bills both throw, so a List of ids is accepted only when the push
        // yields a single target bill.
        if (targetBillIds.isEmpty()) {
            throw new IscBizException("未能获取目标单" + tarEntityNumber + "的ID");
        }
        if (targetBillIds.size() > 1) {
            throw new IscBizException("警告：目标单据" + tarEntityNumber + "生成了多条, ID" + billIds + "，暂不支持批量下推，请尽快调整输入参数。");
        }
        return targetBillIds.iterator().next();
    }

    private ConvertOperationResult pushAndSave(Map<String, Object> params, PushArgs pushArgs) {
        // A proxy_user param runs the push in a context switched to that user; otherwise the
        // current context is used.
        String proxyUser = D.s(params.get("proxy_user"));
        if (proxyUser == null) {
            return ConvertServiceHelper.pushAndSave(pushArgs);
        }
        return invokeWithProxyUser(pushArgs, proxyUser);
    }

    private ConvertOperationResult invokeWithProxyUser(PushArgs pushArgs, String proxyUser) {
        RequestContext current = RequestContext.get();
        RequestContext new_rc = null;
        try {
            // 修改用户为代理用户
            new_rc = ContextUtil.restoreAndGetContext(current, proxyUser);
            return ConvertServiceHelper.pushAndSave(pushArgs);
        } finally {
            // The original context is restored in finally whenever the switch returned a context,
            // so it is restored even if pushAndSave throws.
            if (new_rc != null) {
                RequestContextCreator.restoreForMQ(current);
            }
        }
    }

    private PushArgs getPushArgs(String srcEntityNumber, String tarEntityNumber, Map<String, Object> params) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntityNumber);
        pushArgs.setTargetEntityNumber(tarEntityNumber);
        if (params.isEmpty()) {
            return pushArgs;
        }
        // Once any params are given, all four settings are applied, missing appId and ruleId
        // become empty strings, and a conversion report is requested.
        boolean hasRight = D.x(params.get("hasRight"));
        String appId = getStringValue(params.get("appId"));
        long defOrgId = D.l(params.get("defOrgId"));
        String ruleId = getStringValue(params.get("ruleId"));
        pushArgs.setHasRight(hasRight);
        pushArgs.setAppId(appId);
        pushArgs.setDefOrgId(defOrgId);
        pushArgs.setRuleId(ruleId);
        pushArgs.setBuildConvReport(true);
        return pushArgs;
    }

    private String getStringValue(Object value) {
        return value == null ? "" : D.s(value);
    }

    private List<ListSelectedRow> getSelectedRows(Object billId, Map<String, Object> params) {
        // A List gives one row per id with no entry key; any other value is one bill that may
        // target a single entry through entryEntity and entryId.
        if (billId instanceof List) {
            return getMulti((List<?>) billId);
        } else {
            ListSelectedRow row = getOne(billId, params);
            return Collections.singletonList(row);
        }
    }

    private List<ListSelectedRow> getMulti(List<?> list) {
        List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>(list.size());
        for (Object pk : list) {
            ListSelectedRow row = new ListSelectedRow(pk);
            selectedRows.add(row);
        }
        return selectedRows;
    }

    private ListSelectedRow getOne(Object billId, Map<String, Object> params) {
        ListSelectedRow row = new ListSelectedRow(billId);
        String entryEntity = D.s(params.get("entryEntity"));
        if (entryEntity != null) {
            row.setEntryEntityKey(entryEntity);
            row.setEntryPrimaryKeyValue(params.get("entryId"));
        }
        return row;
    }

    private void validResult(ConvertOperationResult pushResult) {
        StringBuilder sb = new StringBuilder();
        // Text is gathered only from failed bill reports of an unsuccessful result; if no report
        // failed, nothing is thrown even when isSuccess is false.
        if (!pushResult.isSuccess()) {
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    sb.append("\r\n");
                    sb.append("单据ID(").append((Object) billReport.getBillId()).append(')');
                    sb.append("编码(").append(billReport.getBillNo()).append(")，原因：");
                    sb.append(billReport.getFailMessage());
                }
            }
        }
        if (sb.length() > 0) {
            String message = pushResult.getMessage();
            // The message becomes "下推失败： " plus the overall message (or nothing), followed by one
            // line per failed bill with its id, number and reason.
            sb.insert(0, message == null ? "" : message).insert(0, "下推失败： ");
            throw new KDBizException(sb.toString());
        }
    }

    @Override
    public String name() {
        return "IERP_BOTP";
    }
}
