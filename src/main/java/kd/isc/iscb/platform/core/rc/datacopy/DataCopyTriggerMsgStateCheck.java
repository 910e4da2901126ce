/*
 * Lists message notifications with state '0' that have at least one message-object row, and rates
 * the result. check runs the SQL through the interface's query method, and calcRiskInfo maps the
 * count to a rank and texts.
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

public class DataCopyTriggerMsgStateCheck implements RiskHandler {

    /**
     * The C.fstate filter drops the rows the right join adds for objects without a notification,
     * and distinct keeps one row per notification.
     */
    private static final String sql = "select  distinct C.fid,C.fnumber,C.fname from t_isc_msg_notification C right join t_isc_msg_object B on C.fid=B.fid where C.fstate='0'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        return Util.getViewDetailParams("showList", "isc_message_notification");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // Any disabled notification is only a recommendation, and a negative count sets nothing on
        // the RiskInfo.
        if (riskCount > 0) {
            riskInfo.setRiskRank(RiskRank.Recommend);
            riskInfo.setSuggestion("建议配置并启用数据集成通知，可实现对系统启动方案运行情况的监控，即一旦方案运行成功/失败，用户可以得到通知。\n数据集成通知：\nhttps://club.kdcloud.com/article/182184");
            riskInfo.setResultDesc("数据集成通知未启用数量【" + riskCount + "】");
        } else if (riskCount == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc("所有数据集成通知均已启用");
        }
        return riskInfo;
    }
}
