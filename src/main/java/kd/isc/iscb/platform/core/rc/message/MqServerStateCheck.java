/*
 * Flags message queue servers that are not enabled. Matches from the select are rated Warn, and no
 * match is rated Normal. The detail view comes from Util for the queue server entity.
 */
package kd.isc.iscb.platform.core.rc.message;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.platform.core.rc.Util;

public class MqServerStateCheck implements RiskHandler {
	/**
	 * Any fenable value other than '1' counts as a disabled server; names come from the zh_CN
	 * locale rows.
	 */
	private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_mq_server A inner join  "
			+ "t_iscb_mq_server_L L on   A.fid=L.fid  where L.flocaleid='zh_CN' and  A.fenable!='1'";

	@Override
	public List<CheckResult> check(RiskItem riskItem) {
		return query(sql, riskItem);

	}

	@Override
	public Map<String, Object> getViewDetailParams(String id) {
		return Util.getViewDetailParams("showView", "isc_mq_server");
	}

	@Override
	public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
		RiskInfo riskInfo = new RiskInfo();
		if (riskCount > 0) {
			riskInfo.setRiskRank(RiskRank.Warn);
			riskInfo.setSuggestion("队列服务未启用将导致MQ无法正常接收/发送消息，请尽快处理。\n消息队列服务介绍：\nhttps://forum.example/article/184335");
			riskInfo.setResultDesc("队列服务未启用数【" + riskCount + "】");
		} else {
			riskInfo.setRiskRank(RiskRank.Normal);
			riskInfo.setSuggestion("/");
			riskInfo.setResultDesc("所有队列服务可用");
		}
		return riskInfo;
	}

}
