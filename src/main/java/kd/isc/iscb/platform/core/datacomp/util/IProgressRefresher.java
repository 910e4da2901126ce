/*
 * Receives progress counts from data comparison and compensation work; the Throwable overload of
 * notifyError falls back to the no-argument one by default.
 */
package kd.isc.iscb.platform.core.datacomp.util;

/**
 * 数据对比/补偿的进度通知. refresh 返回 -1 表示要求停止.
 */
public interface IProgressRefresher {

	int refresh(int count, int total);

	int refresh(int count, int total, int noExist, int noUpdate, int noSame);

	void reset();

	void setCount(int sucCount, int errCount);

	void notifyCancel();

	default void notifyError() {
	}

	default void notifyError(Throwable e) {
		notifyError();
	}
}
