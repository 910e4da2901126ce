/*
 * Risk check that finds released service flows with any process instance whose context tag is
 * longer than 20,000,000 characters. check hands a fixed SQL to query, and calcRiskInfo turns the
 * resulting risk count into a Warn or Normal rating.
 */
package kd.isc.iscb.platform.core.rc.sf;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.platform.core.rc.Util;

public class ServiceFlowLogCheck implements RiskHandler{
	/**
	 * distinct gives one row per flow, however many oversized instances it has; fflow_id is
	 * aliased to fid, and only the zh_CN name row is joined.
	 */
	private final static String sql="select distinct B.fnumber, B.fflow_id as fid, C.fname from t_isc_sf_proc_inst A "+
			"right join   t_isc_service_flow_r B  on A.freleased_flow=B.fid " + 
		    " left join t_isc_service_flow_r_l C on B.fid =C.fid where LENGTH(A.fcontext_tag) >20000000 and C.flocaleid='zh_CN'";
	@Override
	public List<CheckResult> check(RiskItem riskItem) {		
		return query(sql, riskItem);
	}

	@Override
	public RiskInfo calcRiskInfo(final int totalCount, final int riskCount) {
		RiskInfo riskInfo = new RiskInfo();
		// Any positive count warns, e.g. riskCount 3 yields a description ending 【3】.
		if (riskCount > 0) {
			riskInfo.setRiskRank(RiskRank.Warn);
			riskInfo.setSuggestion("服务流程实例内容大小超过20M，可能是流程变量中存放过多数据导致的，建议调整优化服务流程设计，减少在流程变量中存放不必要的内容。");
			riskInfo.setResultDesc("流程实例存在大于20M的服务流程【" + riskCount + "】");
		}
		else
		{			
			riskInfo.setRiskRank(RiskRank.Normal);
			riskInfo.setSuggestion("/");
			riskInfo.setResultDesc("无服务流程实例大于20M");
	    }	
		return riskInfo;
	}

	@Override
	public Map<String, Object> getViewDetailParams(String id) {
		// Opens the isc_service_flow entity in showView mode.
		return Util.getViewDetailParams("showView", "isc_service_flow");
	}

}
