/*
 * Counts enabled data-copy triggers whose fdisable_trace flag is '1', named by their zh_CN locale
 * row. check sends the SQL through the interface's query method, and calcRiskInfo reports the
 * count without grading it.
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

public class DataCopyTriggerOffTraceCheck implements RiskHandler {

    private static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_data_copy_trigger A inner join " +
            " t_isc_data_copy_trigger_L L on  " +
            " A.fid=L.fid  where L.flocaleid='zh_CN' and A.fdisable_trace='1' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // The id is unused, so each row opens the same trigger view.
        return Util.getViewDetailParams("showView", "isc_data_copy_trigger");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // The rank is NoSuggestion for every count, zero included, so this check never raises a
        // warning. Only the description carries the number.
        riskInfo.setRiskRank(RiskRank.NoSuggestion);
        riskInfo.setSuggestion("业务调用追溯：\nhttps://vip.kingdee.com/article/236796580437540608");
        riskInfo.setResultDesc("开启“禁止追溯开关”的启动方案数 【" + riskCount + "】");
        return riskInfo;
    }

}
