/*
 * Names the two kinds of difference a data comparison reports, each with its display text.
 */
package kd.isc.iscb.platform.core.datacomp.util;

/**
 * 数据对比发现的差异类型.
 */
public enum ResultType {
	exist("目标系统中不存在该数据"), update("目标系统中的数据未更新");

	private final String description;

	ResultType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
