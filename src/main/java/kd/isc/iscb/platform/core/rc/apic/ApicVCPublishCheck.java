/*
 * Lists enabled t_iscb_apic_by_vc records whose fnot_publish is '0', with their zh_CN names, by
 * handing the constant SQL to RiskHandler's query. getViewDetailParams points at isc_apic_by_vc.
 * calcRiskInfo wraps the caller's counts in a NoSuggestion summary.
 */
package kd.isc.iscb.platform.core.rc.apic;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.platform.core.rc.Util;

public class ApicVCPublishCheck implements RiskHandler {

    /**
     * The inner join excludes records with no zh_CN locale row, even when they are enabled and
     * match the flag.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_vc A " + "inner join t_iscb_apic_by_vc_L  L on A.fid=L.fid  where L.flocaleid='zh_CN' and A.fnot_publish='0' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        List<CheckResult> result = query(sql, riskItem);
        return result;
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        Map<String, Object> params = Util.getViewDetailParams("showView", "isc_apic_by_vc");
        return params;
    }

    @Override
    public RiskInfo calcRiskInfo(final int totalCount, final int riskCount) {
        final RiskInfo riskInfo = new RiskInfo();
        // Only a nonzero totalCount fills the RiskInfo. For example, 9 total and 3 hits embed 【9】
        // and 【3】.
        if (0 != totalCount) {

            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            riskInfo.setSuggestion("值转换规则转API介绍：\n" + "https://community.example/article/136545229766661888");
            riskInfo.setResultDesc("值转换规则转API总数【" + totalCount + "】，已发布开放平台数【" + riskCount + "】");
        }
        return riskInfo;
    }

}
