package kd.isc.iscb.platform.core.datacomp.strategy;

import kd.isc.iscb.platform.core.datacomp.DataCompInput;
import kd.isc.iscb.platform.core.datacomp.DataCompRunner;

/**
 * 数据对比的策略接口
 */
public interface CompStrategy {
	/**
	 * 初始化
	 */
	public void init(DataCompInput input);
	
	/**
	 * 执行数据对比
	 */
	public void execute(DataCompRunner runner);
	
	/**
	 * 清理数据
	 */
	public void dispose();
	
}
