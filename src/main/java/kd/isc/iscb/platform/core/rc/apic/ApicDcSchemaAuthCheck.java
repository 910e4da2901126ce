/*
 * Risk handler that lists enabled data-integration-to-API schemas with fauth_required set to '1',
 * using their zh_CN names. check hands the SQL to the query inherited from RiskHandler. The detail
 * view opens the schema form whatever id is passed.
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

public class ApicDcSchemaAuthCheck implements RiskHandler {
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_dc_schema A inner join t_iscb_apic_by_dc_schema_L L  on A.fid=L.fid  where L.flocaleid='zh_CN' and A.fauth_required='1' and A.fenable='1'";
    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql,riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        return Util.getViewDetailParams("showView","isc_apic_by_dc_schema");
    }
    @Override
    public RiskInfo calcRiskInfo(int totalCount,int riskCount){
        RiskInfo riskInfo=new RiskInfo();
        // A zero total returns an empty RiskInfo with no rank, suggestion or description.
        // Otherwise, for example with total 12 and risk 3, the description reports 12 and 3 at
        // NoSuggestion rank.
        if(totalCount!=0){
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            riskInfo.setSuggestion("API授权使用说明：https://community.example/school/84328132445940480");
            riskInfo.setResultDesc("数据集成转API总数【"+totalCount+"】，授权按钮已开启数【"+riskCount+"】");
        }
        return riskInfo;
    }
}
