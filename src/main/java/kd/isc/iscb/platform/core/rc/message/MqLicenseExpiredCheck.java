/*
 * Flags message queue servers whose license info is marked expired. check hands the select to the
 * inherited query helper, and calcRiskInfo turns the number of matches into a Critical or Normal
 * rating. The detail view is the license info form, opened modally with empty parameters.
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

public class MqLicenseExpiredCheck implements RiskHandler {
	/**
	 * Takes each server's id, number and zh_CN localized name, keeping only servers whose license
	 * info is 'expired'.
	 */
	public static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_mq_server A inner join t_iscb_mq_server_L L on"
			+ "          A.fid=L.fid  where L.flocaleid='zh_CN' and A.flicense_info ='expired'";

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
			riskInfo.setSuggestion("当前许可已过有效期，为避免因此带来的问题，请尽快续期。\n查看集成服务云许可信息：\nhttps://forum.example/article/183766");
			riskInfo.setResultDesc("许可失效的队列服务 【" + riskCount + "】");
		} else if (riskCount == 0) {
			riskInfo.setRiskRank(RiskRank.Normal);
			riskInfo.setSuggestion("/");
			riskInfo.setResultDesc("无许可失效的队列服务");
		}
		return riskInfo;
	}

}
