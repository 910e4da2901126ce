/*
 * Five risk levels, declared from Critical to Normal, held by RiskInfo.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 风险等级枚举
 */
public enum RiskRank {
    Critical,
    Warn,
    Recommend,
    NoSuggestion,
    Normal;
}
