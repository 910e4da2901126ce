/*
 * Finds data integration schemes whose frecord_oid_mappings switch is '1', so they record
 * source-to-target ID mappings, and grades their share of all schemes. calcRiskInfo uses the same
 * truncated-percentage bands as the log-switch check: above 50 is Warn, above 10 is Recommend, and
 * the rest is Normal. getViewDetailParams opens the isc_data_copy form without a risk id.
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

/**
 * 数据中心标准风控点【单据映射表】
 *
 */
public class DataCopyMapOnOffCheck implements RiskHandler {

    private static final String sql = "select A.fid,A.fnumber,L.fname,A.frecord_oid_mappings  from t_iscb_data_copy A " +
            "inner join  t_iscb_data_copy_L L on A.fid=L.fid" +
            "  where L.flocaleid='zh_CN' and A.frecord_oid_mappings='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String riskId) {
        // Only the form key is passed here; riskId is left out.
        return Util.getViewDetailParams("showView", "isc_data_copy");
    }

    @Override
    public RiskInfo calcRiskInfo(int ALL, int count) {
        RiskInfo riskInfo = new RiskInfo();
        if (count > 0) {
            // Warn here is provisional, because the percentage bands below always assign the final
            // rank.
            riskInfo.setRiskRank(RiskRank.Warn);
            riskInfo.setSuggestion("记录源单和目标单之间ID的映射关系可以在单据ID映射表查看ID关联关系，但是记录的方案数过多也可能导致性能问题，请合理设置开关\n单据ID映射表简介：\nhttps://forum.example/article/162381");
            // Example: 11 of 100 gives 11, which is above 10, so Recommend. 10 of 100 gives 10,
            // which falls to Normal with "/" as the suggestion. ALL equal to 0 gives
            // Integer.MAX_VALUE after the cast, so Warn.
            int num = (int) (count * 1.0 / ALL * 100);
            if (num > 50) {
                riskInfo.setRiskRank(RiskRank.Warn);
            } else if (num > 10) {
                riskInfo.setRiskRank(RiskRank.Recommend);
            } else {
                riskInfo.setRiskRank(RiskRank.Normal);
                riskInfo.setSuggestion("/");
            }
            // Set for every positive count, including the Normal band, so the totals always
            // appear. The text ends with a trailing space.
            riskInfo.setResultDesc("数据集成方案总数【" + ALL + "】，其中开启“记录源单目标单关联关系开关”方案数【" + count + "】 ");
        } else if (count == 0) {
            // Zero enabled schemes is Normal regardless of ALL, and no division is done on this
            // path.
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc("开启“记录源单目标单关联关系开关”方案数【0】");
        }
        return riskInfo;
    }

}
