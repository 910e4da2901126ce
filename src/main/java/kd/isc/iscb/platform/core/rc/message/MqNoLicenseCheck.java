/*
 * Flags message queue servers whose license info is 'no'. The select runs through the inherited
 * query helper, and a match count above zero is rated Critical. The detail view is the same
 * license info form, opened modally with no parameters.
 */
package kd.isc.iscb.platform.core.rc.message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;

public class MqNoLicenseCheck implements RiskHandler {
	/**
	 * Joins each server to its zh_CN name row and keeps only servers whose license info equals
	 * 'no'.
	 */
	public static final String sql = " select A.fid,A.fnumber,L.fname from t_iscb_mq_server A inner join t_iscb_mq_server_L L on"
			+ "                 A.fid=L.fid  where L.flocaleid='zh_CN' and A.flicense_info ='no'";

	@Override
	public List<CheckResult> check(RiskItem riskItem) {

		return query(sql, riskItem);

	}

	@Override
	public Map<String, Object> getViewDetailParams(String id) {
		Map<String, Object> p = new HashMap<>();
		Map<String, Object> params = new HashMap<>();
		p.put("showtype", "showModalForm");
		p.put("entity", "isc_license_info");
		p.put("titile", "集成云许可信息");
		p.put("params", params);
		return p;

	}

	@Override
	public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
		RiskInfo riskInfo = new RiskInfo();
		if (riskCount > 0) {
			riskInfo.setRiskRank(RiskRank.Critical);
			riskInfo.setSuggestion("队列服务列表出现许可信息“许可不足”分析详解：\nhttps://forum.example/article/183438");
			riskInfo.setResultDesc("许可不足的队列服务 【" + riskCount + "】");
		} else if (riskCount == 0) {
			riskInfo.setRiskRank(RiskRank.Normal);
			riskInfo.setSuggestion("/");
			riskInfo.setResultDesc("无许可不足的队列服务");
		}
		return riskInfo;

	}

}
