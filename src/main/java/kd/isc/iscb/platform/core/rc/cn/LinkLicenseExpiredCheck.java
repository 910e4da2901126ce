/*
 * Finds connection configurations whose flicense_info is 'expired' and reports them as Critical.
 * The SQL runs through the inherited query, and instead of calling Util the handler builds the
 * detail-view parameters by hand, so the user is sent to the license info form as a modal rather
 * than to the flagged record.
 */
package kd.isc.iscb.platform.core.rc.cn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;

/**
 * 连接配置的云许可过期检查
 * */
public class LinkLicenseExpiredCheck implements RiskHandler {


    /**
     * Matches the exact value 'expired'; LinkNoLicenseCheck uses the same query shape for the
     * value 'no'.
     */
    public static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_database_link A inner join "
                                +"t_isc_database_link_L L on          A.fid=L.fid  where L.flocaleid='zh_CN' and A.flicense_info ='expired'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql,riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String bid) {
        // The keys showtype, entity, titile and params are filled here directly; params stays an
        // empty map and bid is unused, so every flagged row opens the same form.
        Map<String, Object> p = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        p.put("showtype","showModalForm");
        p.put("entity","isc_license_info");
        p.put("titile","集成云许可信息");
        p.put("params",params);
        return p;
    }

    @Override
    public RiskInfo calcRiskInfo(int totalNum, int warnNum) {
        RiskInfo riskInfo = new RiskInfo();
        // A positive count is Critical and zero is Normal; a negative count leaves the result
        // unset.
        if(warnNum > 0){
            riskInfo.setRiskRank(RiskRank.Critical);
            riskInfo.setSuggestion("当前许可已过有效期，为避免因此带来的问题，请尽快续期。\n"
                                + "查看集成服务云许可信息：\n"
                                + "https://forum.example/article/183766");
            riskInfo.setResultDesc("许可失效的连接配置【" + warnNum + "】");

        }else if(warnNum == 0){
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc("无许可失效的连接配置");

        }
        return riskInfo;
    }
}
