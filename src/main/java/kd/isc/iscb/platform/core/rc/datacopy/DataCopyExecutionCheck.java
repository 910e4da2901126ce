/*
 * Rates how many execution results are stored. check returns no rows, and calcRiskInfo grades only
 * the ALL total: Critical when it exceeds 100,000, otherwise Normal with "/" as the suggestion.
 */
package kd.isc.iscb.platform.core.rc.datacopy;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;

/**
 * 数据中心标准风控点【执行信息数量风险】
 *
 */
public class DataCopyExecutionCheck implements RiskHandler {

    /**
     * Always a fresh empty list. The rank depends only on ALL, not on rows found here.
     */
    public List<CheckResult> check(RiskItem riskItem) {
        return new ArrayList<>();
    }

    @Override
    public String getDetailType() {
        return "showList";
    }

    /**
     * 庞大执行结果量风控点
     * 危急风险：ALL > MAX（无法保存最新执行结果）
     * 其余为正常，不提示建议
     */

    private static final long MAX = 100_000;

    @Override
    public RiskInfo calcRiskInfo(int ALL, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // The int total is compared against a long limit. Exactly 100,000 is still Normal, and one
        // more is Critical.
        if (ALL > MAX) {
            riskInfo.setRiskRank(RiskRank.Critical);
            riskInfo.setSuggestion("存储执行结果过多，系统无法保存最新执行结果，请尽快处理。\n日志清理：\nhttps://forum.example/article/147029");
        } else {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
        }
        // Written after either branch, so both ranks report the stored result count.
        riskInfo.setResultDesc("当前系统内存储执行结果"+ ALL + "条");
        return riskInfo;
    }
}
