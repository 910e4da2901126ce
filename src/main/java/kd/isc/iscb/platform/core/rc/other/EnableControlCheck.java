/*
 * Reports the cached app parameter enable_control as an informational risk entry. check adds no
 * per-item results, so all reporting happens in calcRiskInfo. It reads the parameter, keeps the
 * rank at NoSuggestion and only chooses between an open and a closed description.
 */
package kd.isc.iscb.platform.core.rc.other;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.util.dt.D;

public class EnableControlCheck implements RiskHandler {
    /**
     * 风险检查逻辑
     */
    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        // No per-item results are built, so callers always get an empty list.
        List<CheckResult> checkResultList = new ArrayList<>();
        return checkResultList;
    }

    @Override
    public String getDetailType() {
        return "showForm";
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        String switchKey = D.s(AppParameterServiceHelper.getParameterFromCache("enable_control"));
        riskInfo.setRiskRank(RiskRank.NoSuggestion);
        riskInfo.setSuggestion("集成云应用参数：https://vip.example/article/133999815570079744");

        // Only the exact lowercase string "yes" counts as open. Any other value, including "true"
        // or "YES", gives the closed description.
        if ("yes".equals(switchKey)) {
            riskInfo.setResultDesc("“仅启用的资源才允许执行”开关已开启");
        } else {
            riskInfo.setResultDesc("“仅启用的资源才允许执行”开关已关闭");
        }
        return riskInfo;
    }
}
