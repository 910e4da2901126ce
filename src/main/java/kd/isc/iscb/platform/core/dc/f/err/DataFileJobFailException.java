/*
 * Unchecked exception that ends a whole file job, carrying only a message.
 */
package kd.isc.iscb.platform.core.dc.f.err;

/**
 * 文件作业整体失败（配置或数据错误，不可重试）。
 */
public class DataFileJobFailException extends RuntimeException {

	private static final long serialVersionUID = 3167284459316720453L;

	public DataFileJobFailException(String message) {
		super(message);
	}
}
