/*
 * Flags value-conversion-to-API records in t_iscb_apic_by_vc whose fdisable_trace and fenable
 * flags are both '1', joined to their zh_CN names. check hands the fixed SQL and the risk item to
 * the inherited query, and calcRiskInfo turns the counts into an informational result.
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

/**
 * 值转换规则转API启用追溯开启检查
 * */
public class ApicVCTraceCheck implements RiskHandler {

    /**
     * The inner join keeps only records that have a zh_CN row in the locale table; the three
     * columns returned are id, number and name.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_vc A "
        +"inner join t_iscb_apic_by_vc_L  L on A.fid=L.fid "
        +" where L.flocaleid='zh_CN' and A.fdisable_trace='1' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql,riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String bid) {
        return Util.getViewDetailParams("showView","isc_apic_by_vc");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalNum, int warnNum) {
        RiskInfo riskInfo = new RiskInfo();
        // With no records at all the RiskInfo comes back with nothing set; otherwise the rank is
        // always NoSuggestion and warnNum only appears in the description, e.g. totalNum 10 and
        // warnNum 3 give a text carrying 10 and 3.
        if(totalNum==0){
            return riskInfo;
        }
        riskInfo.setRiskRank(RiskRank.NoSuggestion);
        riskInfo.setSuggestion("业务调用追溯：https://support.example/article/236796580437540608");
        riskInfo.setResultDesc("值转换规则转API总数【"+totalNum+"】，追溯按钮已开启数【"+warnNum+"】");
        return riskInfo;
    }
}
