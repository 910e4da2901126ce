/*
 * Flags licensed database connection configurations that no data source refers to, and reports how
 * many there are. check runs the fixed SQL through the interface's query. getViewDetailParams
 * opens the connection form for a selected row. calcRiskInfo turns the row count into a rank, a
 * suggestion and a result text.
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
 * 数据中心标准风控点【连接配置未引用数据源】
 *
 */
public class LinkSourceCheck implements RiskHandler {
    /**
     * Keeps links that have a zh_CN name, whose flicense_info is 'yes' and whose fid never appears
     * as an fdblink in t_isc_datasource. Each row yields fid, fnumber and the localized name.
     */
    public static final String sql = "select B.fid,B.fnumber,B.fname from " +
            "(select A.fid,A.fnumber,L.fname from t_isc_database_link A inner join t_isc_database_link_L L on  " +
            "        A.fid=L.fid  where L.flocaleid='zh_CN'" +
            " and A.flicense_info ='yes') B where B.fid not in (select fdblink from t_isc_datasource)";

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
        // Both branches use NoSuggestion, so only the texts differ, and ALL is not read. A
        // negative count matches neither branch and returns a RiskInfo on which no setter was
        // called.
        if (count > 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            riskInfo.setSuggestion("未关联数据源的连接配置可能闲置，为避免浪费许可，请检查是否需要保留连接配置。\n数据源管理介绍：\nhttps://kb.example/article/13729");
            riskInfo.setResultDesc("未关联数据源并占用许可的连接配置数 【" + count + "】");
        } else if (count == 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            riskInfo.setSuggestion("数据源管理介绍：\nhttps://kb.example/article/13729");
            riskInfo.setResultDesc("所有连接配置均关联数据源");
        }
        return riskInfo;
    }

}
