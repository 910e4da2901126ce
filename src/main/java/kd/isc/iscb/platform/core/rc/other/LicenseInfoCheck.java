/*
 * Judges whether the tenant's licences cover its connections. calcRiskInfo refreshes the licence
 * cache before reading tenant info, then sums the unlicensed connection count across every group
 * of every account. It raises a Critical entry only when that sum is non-zero and the tenant's
 * unused licence count is positive. check adds no per-item results.
 */
package kd.isc.iscb.platform.core.rc.other;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.GroupCategory;
import kd.isc.iscb.platform.core.license.n.GroupInfo;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;

public class LicenseInfoCheck implements RiskHandler {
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
        int withoutNum = 0;
        // The refresh comes first so that the counts summed below are read after it.
        IscLicenseUtil.refreshCache();
        TenantInfo tenantLicenseInfo = IscLicenseUtil.getTenantLicenseInfo();
        Map<String, AccountInfo> accounts = tenantLicenseInfo.getAccounts();
        // For example, groups across two accounts holding 2, 0 and 3 unlicensed connections give
        // withoutNum 5.
        for (AccountInfo licenseInfo : accounts.values()) {
            Map<GroupCategory, GroupInfo> groups = licenseInfo.getGroups();
            for (Map.Entry<GroupCategory, GroupInfo> entry : groups.entrySet()) {
                GroupInfo value = entry.getValue();
                // 累计未获得许可的连接数
                withoutNum += value.getWithoutLicenseConnectionCount();
            }
        }
        // Both conditions must hold. For example, withoutNum 5 with 0 unused licences leaves the
        // entry unset, and so does withoutNum 0 with any unused count.
        if (withoutNum != 0 && tenantLicenseInfo.getUnusedLicenseCount() > 0) {
            riskInfo.setRiskRank(RiskRank.Critical);
            riskInfo.setSuggestion("当前购买的许可已被全部占用，许可不足可能导致对应连接配置/消息队列的相关集成资源无法正常运行，请及时购买许可。\n" +
                    "集成云许可信息介绍\nhttps://club.example/article/183766\n集成服务云许可改造\nhttps://club.example/article/71266334663066112");
            riskInfo.setResultDesc("当前许可不足");
        }
        // When the condition above fails, no rank, suggestion or description is set, so the entry
        // keeps the values a fresh RiskInfo holds.
        return riskInfo;
    }

    @Override
    public String getDetailType() {
        return "showForm";
    }
}
