/*
 * Lists enabled t_iscb_apic_script records that have fauth_required '1', each with its zh_CN
 * fname. check delegates the constant SQL to RiskHandler's query, and getViewDetailParams always
 * names isc_apic_script. calcRiskInfo builds the summary from counts given by the caller.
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

public class ApicScriptAuthCheck implements RiskHandler {


    /**
     * The inner join on fid, restricted to zh_CN, leaves out scripts that have no zh_CN locale
     * row.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_script A "
            + "inner join  t_iscb_apic_script_L L on A.fid=L.fid where L.flocaleid='zh_CN' and A.fauth_required='1' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        List<CheckResult> result = query(sql, riskItem);
        return result;
    }

    
    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // The id parameter plays no part in the result.
        Map<String, Object> params = Util.getViewDetailParams("showView", "isc_apic_script");
        return params;
    }
    
    @Override
    public RiskInfo calcRiskInfo(final int totalCount, final int riskCount) {
        final RiskInfo riskInfo = new RiskInfo();
        // The rank is NoSuggestion for any nonzero total. With a total of 0, nothing is set.
        if (0 != totalCount) {

            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            riskInfo.setSuggestion("API授权使用说明：https://community.example/school/84328132445940480");
            riskInfo.setResultDesc("自定义API总数【" + totalCount + "】，授权按钮已开启数【" + riskCount + "】");
        }
        return riskInfo;
    }
}
