/*
 * Warns when the tenant licence expires within 90 days. calcRiskInfo refreshes the licence cache,
 * reads the expiry date and turns the gap to now into whole days. It always sets a rank,
 * suggestion and description, choosing Warn or Normal. check adds no per-item results.
 */
package kd.isc.iscb.platform.core.rc.other;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.util.dt.D;

public class LicenseTimeCheck implements RiskHandler {
    /**
     * 风险检查逻辑
     */
    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        List<CheckResult> checkResultList = new ArrayList<>();
        return checkResultList;
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        IscLicenseUtil.refreshCache();
        TenantInfo tenantLicenseInfo = IscLicenseUtil.getTenantLicenseInfo();
        long nowDate = D.l(new Date());
        long expiredDate = D.l(D.t(tenantLicenseInfo.getExpiredDate()));
        // The gap is divided by the milliseconds in one day, 86,400,000, and truncated toward
        // zero. So 89.9 days left gives 89, and any gap under one day, before or after expiry,
        // gives 0.
        long between_days = (expiredDate - nowDate) / (1000 * 60 * 60 * 24);
        // Warn applies only for 1 to 89 whole days. A count of 0 or a negative count, meaning
        // expiry passed at least a day ago, falls to the Normal branch, which prints that count as
        // the remaining days.
        if (between_days < 90 && between_days > 0) {
            riskInfo.setRiskRank(RiskRank.Warn);
            riskInfo.setSuggestion("许可失效将导致连接配置状态异常，所有集成方案无法正常运行，请及时续费。\n查看集成服务云许可信息：\nhttps://club.example/article/183766");
            riskInfo.setResultDesc("当前许可将于" + tenantLicenseInfo.getExpiredDate() + "过期,剩余时间不足（3）个月");
        } else {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc("当前许可将于" + tenantLicenseInfo.getExpiredDate() + "过期,剩余时间" + between_days + "天");
        }
        return riskInfo;
    }

    @Override
    public String getDetailType() {
        return "showForm";
    }
}
