/*
 * Risk check for t_iscb_apic_script records that are enabled and have fnot_publish '0', returned
 * with id, number and zh_CN name. The query method inherited from RiskHandler runs the SQL.
 * calcRiskInfo formats the caller's counts, and getViewDetailParams opens isc_apic_script.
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

public class ApicScriptPublishCheck implements RiskHandler{

    /**
     * The flags are text columns compared with '0' and '1', so any other stored value never
     * matches.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_script A "
            + "inner join  t_iscb_apic_script_L L on A.fid=L.fid where L.flocaleid='zh_CN' and A.fnot_publish='0' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        List<CheckResult> result = query(sql, riskItem);
        return result;
    }

    
    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        Map<String, Object> params = Util.getViewDetailParams("showView", "isc_apic_script");
        return params;
    }
    
    @Override
    public RiskInfo calcRiskInfo(final int totalCount, final int riskCount) {
        final RiskInfo riskInfo = new RiskInfo();
        // Example: 6 total and 6 hits put 【6】 twice in the description, and the rank is still
        // NoSuggestion. A total of 0 skips every setter.
        if (0 != totalCount) {

            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            // The suggestion has a heading and a link, separated by a newline.
            riskInfo.setSuggestion("自定义API介绍：\n"
                    + "https://community.example/article/225261933522404608");
            riskInfo.setResultDesc("自定义API总数【" + totalCount + "】，已发布开放平台数【" + riskCount + "】");
        }
        return riskInfo;
    }
}
