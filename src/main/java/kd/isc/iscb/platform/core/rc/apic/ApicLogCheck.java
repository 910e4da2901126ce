/*
 * Risk handler for stored API call logs. check yields no per-item results and returns a new empty
 * list, and details are shown as a list. The rank depends only on the total count compared with a
 * fixed limit, and riskCount is ignored.
 */
package kd.isc.iscb.platform.core.rc.apic;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;

public class ApicLogCheck implements RiskHandler {
    /**
     * 1_0000_0000 / 10 / 10 / 10 = 100,000, the limit on stored log rows.
     */
    private static final long MAX = 1_0000_0000 / 10 / 10 / 10;
    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return new ArrayList<>();
    }

    @Override
    public String getDetailType() {
        return "showList";
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount,int riskCount){
        RiskInfo riskInfo=new RiskInfo();
        // The comparison is strict: 100,000 rows stays Normal, while 100,001 gives Warn.
        if(totalCount>MAX){
            riskInfo.setRiskRank(RiskRank.Warn);
            riskInfo.setSuggestion("存储日志量过多，系统无法保存最新日志，请尽快处理。\n日志清理：\nhttps://forum.example/article/147029");
            riskInfo.setResultDesc("当前系统内存储执行结果大于10w条");
        }else{
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc("当前存储API调用日志"+totalCount+"条");
        }
        return riskInfo;
    }
}
