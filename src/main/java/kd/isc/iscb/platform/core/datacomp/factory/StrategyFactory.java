/*
 * Maps a strategy name to a new comparison strategy instance. Only four exact names are accepted,
 * and any other name is rejected with an IscBizException that names it.
 */
package kd.isc.iscb.platform.core.datacomp.factory;

import kd.isc.iscb.platform.core.datacomp.strategy.CheckConsistencyStrategy;
import kd.isc.iscb.platform.core.datacomp.strategy.CheckExistStrategy;
import kd.isc.iscb.platform.core.datacomp.strategy.CheckUpdateStrategy;
import kd.isc.iscb.platform.core.datacomp.strategy.CompStrategy;
import kd.isc.iscb.platform.core.datacomp.strategy.CustomStrategy;
import kd.isc.iscb.util.except.IscBizException;

/**
 * @Description : 数据对比策略工厂
 */

public class StrategyFactory {
    public static CompStrategy getService(String strategyName) {
        // A switch on a null string throws NullPointerException. Names match exactly and
        // case-sensitively, and each call returns a fresh object.
        switch (strategyName) {
            case "CheckUpdate":
                return new CheckUpdateStrategy();
            case "CheckExist":
                return new CheckExistStrategy();
            case "CheckConsistency":
                return new CheckConsistencyStrategy();
            case "Custom":
                return new CustomStrategy();
            default:
                throw new IscBizException(String.format("%s对应的策略实现未找到", strategyName));
        }
    }
}
