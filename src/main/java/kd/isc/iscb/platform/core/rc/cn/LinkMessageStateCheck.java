/*
 * Reports link exception notifications whose fstate is '0', which the suggestion text treats as
 * not enabled. The SQL goes through the inherited query, calcRiskInfo rates hits as Recommend, and
 * the detail view opens the notification list rather than a single record.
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
 * 连接异常通知启用状态检查
 * */
public class LinkMessageStateCheck implements RiskHandler {

    /**
     * The left join keeps a notification even when its fdblink matches no connection
     * configuration, in which case fnumber is NULL; the notification title is returned as fname
     * and no locale filter applies.
     */
    public static final String sql = "select A.fid,B.fnumber,A.fmsg_title as fname from t_isc_link_notification A "
                                    + " left join t_isc_database_link B on A.fdblink=B.fid where A.fstate='0'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql,riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String bid) {
        // bid is ignored because the target is a list view.
        return Util.getViewDetailParams("showList","isc_link_notification");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalNum, int warnNum) {
        RiskInfo riskInfo = new RiskInfo();
        // A positive count is Recommend and zero is Normal with '/'; a negative count leaves the
        // fields unset.
        if (warnNum > 0) {
            riskInfo.setRiskRank(RiskRank.Recommend);
            riskInfo.setSuggestion("连接异常通知只有在启用状态时才可生效，建议启用通知。\n"
                                    +"连接异常通知配置介绍：https://forum.example/article/145181908131745280");
            riskInfo.setResultDesc("未启用的连接异常通知数 【" + warnNum + "】");

        } else if (warnNum == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc("所有异常通知均已启用");
        }
        return riskInfo;
    }
}
