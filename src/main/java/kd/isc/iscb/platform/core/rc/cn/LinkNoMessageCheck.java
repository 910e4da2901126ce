/*
 * Lists connection configurations that no link exception notification refers to, skipping the
 * self, isc_hub and DummyConnector database types. Rows come from the SQL via the inherited query,
 * calcRiskInfo rates any hit as Warn, and getViewDetailParams passes the record id so each row
 * opens its own configuration. It complements LinkMessageStateCheck, which looks at notifications
 * that exist but are in state '0'.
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
 * 连接异常通知配置检查
 * */
public class LinkNoMessageCheck implements RiskHandler {

    /**
     * Subquery B picks links absent from t_isc_link_notification.fdblink; the join to the zh_CN
     * name row and the type filter then run on that set, so a link with a notification in any
     * state is never reported here.
     */
    public static final String sql = "select B.fid,B.fnumber,L.fname from "
                               + "(select A.fid,A.fnumber,A.fdatabase_type from t_isc_database_link A "
                               +"where A.fid not in("
                               +"    select fdblink from t_isc_link_notification)) B     inner join t_isc_database_link_L L on B.fid=L.fid  "
                               + "where L.flocaleid='zh_CN' "
                               + "and B.fdatabase_type not in('self','isc_hub','DummyConnector')";


    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql,riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String bid) {
        return Util.getViewDetailParams("showView", "isc_database_link", bid);
    }

    @Override
    public RiskInfo calcRiskInfo(int totalNum, int warnNum) {
        RiskInfo riskInfo = new RiskInfo();
        // A positive count is Warn and zero is Normal with '/'; a negative count leaves the fields
        // unset.
        if (warnNum > 0) {
            riskInfo.setRiskRank(RiskRank.Warn);
            riskInfo.setSuggestion("建议为所有连接配置异常通知，以便在连接处于异常状态时能及时通知相关人员。\n"
                                    +"连接异常通知配置介绍：https://forum.example/article/145181908131745280");
            riskInfo.setResultDesc("未配置异常通知的连接配置数 【" + warnNum + "】");

        } else if (warnNum == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc("所有连接配置均已配置异常通知");
        }
        return riskInfo;
    }
}
