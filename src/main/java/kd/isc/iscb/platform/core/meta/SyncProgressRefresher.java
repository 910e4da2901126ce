/*
 * Base for sync progress notifiers that format percentages and report whether the user asked to
 * stop.
 */
package kd.isc.iscb.platform.core.meta;

import java.text.NumberFormat;

/**
 * 同步进度通知的基类: 进度以两位小数的百分比显示, 用户可要求停止.
 */
public abstract class SyncProgressRefresher implements ProgressRefresher {

	/**
	 * Builds a new default-locale formatter on each call, fixed at exactly two decimals, so 12.5
	 * prints as 12.50 in an English locale.
	 */
	protected NumberFormat getNumberFormatter() {
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(2);
		return format;
	}

	/**
	 * 用户是否要求停止
	 */
	protected abstract boolean isStop();
}
