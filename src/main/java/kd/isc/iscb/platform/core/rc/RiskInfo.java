/*
 * Carries the outcome of a risk analysis: a RiskRank, a result description and a suggested remedy.
 * RiskHandler.calcRiskInfo produces it, and its default returns null rather than an instance.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 风险信息
 */
public class RiskInfo {
    /**
     * 风险等级
     */
    private RiskRank riskRank;
    /**
     * 结果描述
     */
    private String resultDesc;
    /**
     * 修复建议
     */
    private String suggestion;

    public RiskInfo(RiskRank riskRank, String resultDesc, String suggestion) {
        super();
        this.riskRank = riskRank;
        this.resultDesc = resultDesc;
        this.suggestion = suggestion;
    }

    /**
     * Leaves all three fields null until the setters run.
     */
    public RiskInfo() {
    }

    public RiskRank getRiskRank() {
        return riskRank;
    }

    public void setRiskRank(RiskRank riskRank) {
        this.riskRank = riskRank;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }
}
