/*
 * Counts enabled data-copy triggers whose fthread_ubound exceeds 5, named by their zh_CN locale
 * row, and rates the count. check runs the SQL via the interface's query method, and calcRiskInfo
 * maps the count to a rank and texts.
 */
package kd.isc.iscb.platform.core.rc.datacopy;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.platform.core.rc.Util;

public class DataCopyTriggerThreadCheck implements RiskHandler {

    private static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_data_copy_trigger A inner join " +
            " t_isc_data_copy_trigger_L L on " +
            " A.fid=L.fid  where L.flocaleid='zh_CN' and A.fenable='1' and A.fthread_ubound>5";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        return Util.getViewDetailParams("showView", "isc_data_copy_trigger");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // Any count above zero is a Warn, with no share-based grading, and a negative count leaves
        // the RiskInfo unset.
        if (riskCount > 0) {
            riskInfo.setRiskRank(RiskRank.Warn);
            riskInfo.setSuggestion("无限制的增加线程并不总能加速集成过程，建议不超过5，最大允许设置32。请合理设置不同方案的线程数。\n启动方案最大线程数：\nhttps://club.kdcloud.com/article/147033");
            riskInfo.setResultDesc("启动方案最大线程数大于5的方案数 【" + riskCount + "】");
        } else if (riskCount == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc("所有启动方案最大线程数均在合理范围（小于等于5）");
        }

        return riskInfo;
    }
}
