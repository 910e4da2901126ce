/*
 * Implements the three CompStrategy lifecycle methods, and each of them immediately throws
 * UnsupportedOperationException, so a run using this strategy stops at whichever of init, execute
 * or dispose it calls first.
 */
package kd.isc.iscb.platform.core.datacomp.strategy;

import kd.isc.iscb.platform.core.datacomp.DataCompInput;
import kd.isc.iscb.platform.core.datacomp.DataCompRunner;

public class CheckConsistencyStrategy implements CompStrategy {

	/**
	 * 初始化
	 */
	@Override
	public void init(DataCompInput input) {
		throw new UnsupportedOperationException("TODO");
	}

	/**
	 * 执行数据对比
	 */
	@Override
	public void execute(DataCompRunner runner) {
		throw new UnsupportedOperationException("TODO");
	}

	/**
	 * 清理数据
	 */
	@Override
	public void dispose() {
		throw new UnsupportedOperationException("TODO");
	}

}
