/*
 * Unchecked exception thrown when a batch API call reports a failure for any record.
 */
package kd.isc.iscb.platform.core.dc.e;

/**
 * 调用批量 API 后，有记录执行失败。
 * 
 *
 */
public class BizBatchException extends RuntimeException {

    private static final long serialVersionUID = -9074690653651689045L;

    protected BizBatchException(String message) {
        super(message);
    }

}
