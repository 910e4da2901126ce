/*
 * Non-instantiable holder of the row-level event types.
 */
package kd.isc.iscb.platform.core.dc.e;

/**
 * 数据集成启动方案的事件，名称与事件中心的事件编码一致。
 */
public final class DataCopyEvent {

	public enum Type {
		OnRowSuccess, OnRowFailed
	}

	private DataCopyEvent() {
	}
}
