/*
 * Counts enabled data-copy triggers with ftrace_all set to '1' and grades the risk by their share
 * of all triggers. check passes the SQL to the interface's query method, and calcRiskInfo receives
 * both the total and the risky count.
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

public class DataCopyTriggerOffAllCheck implements RiskHandler {

    private static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_data_copy_trigger A inner join " +
            " t_isc_data_copy_trigger_L L on A.fid=L.fid  where L.flocaleid='zh_CN' and A.ftrace_all='1' and A.fenable='1'";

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
        if (riskCount > 0) {
            riskInfo.setSuggestion("记录成功日志，需在启动方案选择打开保存全部日志，但不建议过多打开此开关，以免影响系统性能。请合理设置不同方案的此开关是否开启。\n执行日志介绍：\nhttps://club.kdcloud.com/article/13935");
            // percentage of triggers with the switch on; above half is a warning
            int num = (int) (riskCount * 1.0 / totalCount * 100);
            if (num > 50) {
                riskInfo.setRiskRank(RiskRank.Warn);
            } else {
                riskInfo.setRiskRank(RiskRank.Recommend);
            }
            riskInfo.setResultDesc("开启“保存全部日志开关”的启动方案数【" + riskCount + "】");
        } else if (riskCount == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc("开启“保存全部日志开关”的启动方案数【0】");
        }
        return riskInfo;
    }
}
