/*
 * Flags data sources whose linked connection configuration is in state 'F', the same state
 * DatabaseLinkCheck reports on the configurations themselves. Rows flow from the fixed SQL through
 * the inherited query, and calcRiskInfo rates any hit as Critical, since the suggestion text says
 * every related integration scheme would fail.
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
 * 数据源关联的连接配置状态检查
 * */
public class DataSourceLinkStateCheck implements RiskHandler {

    /**
     * The subquery selects ids of configurations in state 'F'; a data source with a NULL fdblink
     * never satisfies IN, so unlinked data sources are left to DataSourceLinkCheck.
     */
    public static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_datasource A inner join "
            + "t_isc_datasource_L L on      A.fid=L.fid  where L.flocaleid='zh_CN' and  A.fdblink  in("
            +"      select  fid  from t_isc_database_link   where  fstate='F' )";


    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql,riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String bid) {
        // bid is ignored; the detail view opens the data source entity in tab edit mode.
        return Util.getViewDetailParams("showTabEdit","isc_data_source");
    }


    @Override
    public RiskInfo calcRiskInfo(int totalNum, int warnNum) {
        RiskInfo riskInfo = new RiskInfo();
        // A positive count gives Critical and zero gives Normal with '/'; a negative count leaves
        // every field unset.
        if (warnNum > 0) {
            riskInfo.setRiskRank(RiskRank.Critical);
            riskInfo.setSuggestion("连接配置状态异常，将导致所有相关的集成方案无法执行成功，需尽快解决。\n"
                                    +"1、请检查连接配置信息是否更新\n"
                                    +"2、请测试相关链接配置\n"
                                    +"3、请部署相关连接配置\n"
                                    +"常见连接配置问题汇总：\n"
                                    +"https://support.example/article/245557786464375296");
            riskInfo.setResultDesc("数据源关联的连接配置状态异常 【" + warnNum + "】");

        } else if (warnNum == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc("数据源关联的连接配置状态均正常");
        }
        return riskInfo;
    }
}
