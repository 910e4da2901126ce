/*
 * Contract for one risk check, plus default helpers. An implementation can pass a SQL statement to
 * query, which runs it on the ISCB connection and turns each row into a CheckResult through
 * getCheckResult. The other defaults supply fallback display and analysis values for
 * implementations that do not override them.
 */
package kd.isc.iscb.platform.core.rc;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 风险项执行工具接口定义
 */
public interface RiskHandler {

    /**
     * 方法名：检查
     */
    List<CheckResult> check(RiskItem riskItem);

    /**
     * 查看详情展示类型,默认showDetail
     */
    default String getDetailType() {
        return "showDetail";
    }

    /**
     * 风险统计分析
     */
    default RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        return null;
    }

    /**
     * 查看详情展示时,需要传入的参数
     */
    default Map<String, Object> getViewDetailParams(String id) {
        // Null unless overridden, and RiskItem.getShowParams returns this value unchanged.
        return null;
    }

    /**
     * 方法：查询
     */
    default List<CheckResult> query(String sql, RiskItem riskItem) {
        Connection cn = null;
        try {
            // The finally block releases the connection even when the query or a row mapping
            // throws.
            cn = TX.getConnection("ISCB", true);
            // Runs with empty parameter and type lists, so sql must carry all its values inline.
            List<DataRow> rows = DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
            List<CheckResult> list = new ArrayList<>(rows.size());
            for (DataRow row : rows) {
                list.add(getCheckResult(row, riskItem));
            }
            return list;
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * 方法：获取CheckResult
     *
     * @param row      查询数据库结果
     * @param riskItem RiskItem
     */
    default CheckResult getCheckResult(DataRow row, RiskItem riskItem) {
        CheckResult checkResult = new CheckResult();
        // The SQL must select columns named fid, fnumber and fname, which fill the id, number and
        // name. The entity and the risk item come from riskItem, not from the row.
        checkResult.setResourceId(D.l(row.get("fid")));
        checkResult.setEntityName(riskItem.getEntity());
        checkResult.setResourceNumber(D.s(row.get("fnumber")));
        checkResult.setResourceName(D.s(row.get("fname")));
        checkResult.setRiskItem(riskItem);
        return checkResult;
    }
}
