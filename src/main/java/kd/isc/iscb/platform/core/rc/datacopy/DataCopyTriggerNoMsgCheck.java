/*
 * Lists enabled data-copy triggers that no message-object row references, named by their zh_CN
 * locale row, and rates the count. check hands the SQL to the interface's query method, and
 * calcRiskInfo turns the count into a rank and texts.
 */
package kd.isc.iscb.platform.core.rc.datacopy;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.platform.core.rc.Util;

public class DataCopyTriggerNoMsgCheck implements RiskHandler {

    /**
     * The inner join to the _L table with flocaleid='zh_CN' yields one row per trigger that has a
     * zh_CN name, so triggers without one are not selected.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_data_copy_trigger A inner join t_isc_data_copy_trigger_L L on " +
            "         A.fid=L.fid  where L.flocaleid='zh_CN' and A.fenable='1' and A.fid NOT IN (" +
            "             select B.ftrigger  from t_isc_msg_notification C right join t_isc_msg_object B on C.fid=B.fid)";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // The id argument is ignored, so every row opens the same view.
        return Util.getViewDetailParams("showView", "isc_data_copy_trigger");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        if (riskCount > 0) {
            riskInfo.setRiskRank(RiskRank.Recommend);
            riskInfo.setSuggestion("建议配置并启用集成通知，可实现对系统启动方案运行情况的监控，即一旦方案运行成功/失败，用户可以得到通知。\n数据集成通知：\nhttps://club.kdcloud.com/article/182184");
            riskInfo.setResultDesc("未配置数据集成通知的启用状态下启动方案数量【" + riskCount + "】");
        } else {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc("启用状态下的启动方案均配置数据集成通知");
        }
        return riskInfo;
    }
}
