/*
 * Reports data sources that have no connection configuration, treating an fdblink of 0 and a NULL
 * fdblink alike. check runs the SQL through the inherited query, calcRiskInfo grades the resulting
 * warning count, and getViewDetailParams points the detail view at the data source entity in tab
 * edit mode.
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
 * 数据源未配置连接检查
 * */
public class DataSourceLinkCheck implements RiskHandler {

    /**
     * Only data sources with a zh_CN name row are returned, since the locale join is an inner
     * join.
     */
    public static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_datasource A inner join "
            + "t_isc_datasource_L L on             A.fid=L.fid  where L.flocaleid='zh_CN' and (A.fdblink = 0 or A.fdblink IS NULL)";


    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql,riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String bid) {
        // bid is not passed on, so the view target depends only on the entity, not on the flagged
        // record.
        return Util.getViewDetailParams("showTabEdit","isc_data_source");
    }


    @Override
    public RiskInfo calcRiskInfo(int totalNum, int warnNum) {
        RiskInfo riskInfo = new RiskInfo();
        // Any positive count is Warn and zero is Normal with '/' as suggestion; a negative count
        // matches neither branch and leaves the RiskInfo unset.
        if (warnNum > 0) {
            riskInfo.setRiskRank(RiskRank.Warn);
            riskInfo.setSuggestion("数据源未关联连接配置将会导致集成资源无法成功获取数据，请检查数据源是否在集成对象/集成方案/服务流程等集成资源中使用，并关联有效连接配置。\n"
                                    + "数据源介绍：\n"
                                    +"https://forum.example/article/13729");
            riskInfo.setResultDesc("无连接配置的数据源 【" + warnNum + "】");

        } else if (warnNum == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc("所有数据源均已配置连接");
        }
        return riskInfo;
    }


}
