/*
 * Reports enabled t_iscb_apic_by_sf records whose fdisable_trace is '1', with their zh_CN name,
 * using the query inherited from RiskHandler. Details open in isc_apic_by_sf, and calcRiskInfo
 * formats the counts.
 */
package kd.isc.iscb.platform.core.rc.apic;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.platform.core.rc.Util;

public class ApicSFTraceCheck implements RiskHandler {

	/**
	 * The columns returned are fid, fnumber and fname, the last taken from the zh_CN locale row.
	 */
	private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_sf A "
			+ "inner join t_iscb_apic_by_sf_L  L on A.fid=L.fid where L.flocaleid='zh_CN' and A.fdisable_trace='1' and A.fenable='1'";

	@Override
	public List<CheckResult> check(RiskItem riskItem) {
		List<CheckResult> result = query(sql, riskItem);
		return result;
	}

	@Override
	public Map<String, Object> getViewDetailParams(String id) {
		Map<String, Object> params = Util.getViewDetailParams("showView", "isc_apic_by_sf");
		return params;
	}

	@Override
	public RiskInfo calcRiskInfo(final int totalCount, final int riskCount) {
		final RiskInfo riskInfo = new RiskInfo();
		// A zero total leaves the RiskInfo untouched. For example, 10 total and 4 hits give 【10】
		// and 【4】 with rank NoSuggestion.
		if (0 != totalCount) {

			riskInfo.setRiskRank(RiskRank.NoSuggestion);
			riskInfo.setSuggestion("业务调用追溯：https://community.example/article/236796580437540608");
			riskInfo.setResultDesc("服务流程转API总数【" + totalCount + "】，追溯按钮已开启数【" + riskCount + "】");
		}
		return riskInfo;
	}

}
