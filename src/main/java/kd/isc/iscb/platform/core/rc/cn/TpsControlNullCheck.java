/*
 * Flags connection configurations whose fmax_tps is 0, meaning flow control is off, for every type
 * except DummyConnector and isc_hub. It mirrors TpsControlCheck. Each of the two reports Normal
 * only when its own count and the other check's count from Util.getRiskCount are both zero, so
 * together they give one combined "within 0-100" verdict.
 */
package kd.isc.iscb.platform.core.rc.cn;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.platform.core.rc.Util;

/**
 * 数据中心标准风控点【流量控制】
 *
 */
public class TpsControlNullCheck implements RiskHandler {
    /**
     * Only an exact 0 matches. Under SQL comparison rules, a NULL fmax_tps does not satisfy = 0.
     */
    public static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_database_link A inner join t_isc_database_link_L L on  " +
            "        A.fid=L.fid  where L.flocaleid='zh_CN' and A.fmax_tps =0 and A.fdatabase_type not in('DummyConnector','isc_hub')";


    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }


    @Override
    public Map<String, Object> getViewDetailParams(String riskId) {
        return Util.getViewDetailParams("showView", "isc_database_link", riskId);
    }

    @Override
    public RiskInfo calcRiskInfo(int ALL, int count) {
        RiskInfo riskInfo = new RiskInfo();
        if (count > 0) {
            // Any positive count is Warn regardless of ALL. The suggestion text is the same as the
            // one used for limits above 100.
            riskInfo.setRiskRank(RiskRank.Warn);
            riskInfo.setSuggestion("流量控制的目的是为了降低集成云频繁调用对目标系统的不良影响，提高集成任务运行的稳定性。" +
                    "设置大于0表示启用流量控制，典型设置值介于10~100之间。" +
                    "假设某系统的峰值性能指标是300次/秒，为减少对用户操作的影响，分配给集成的容量不超过1/3，为提高集成云处理容量部署了2个集成云节点，那么流量控制应该设置" +
                    "[300 * (1/3) * (1/2)] = 50（次/秒）。");
            riskInfo.setResultDesc("未启用流量控制（为空值）的连接配置数 【" + count + "】");
        } else if (count == 0 && Util.getRiskCount("TpsControlCheck") == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc("流量控制配置在合理区间（0-100）");
        }
        return riskInfo;
    }


}
