// Stand-in for the MQS client (com.huawei.it.eip.ump, served by no registry): a failure of the message-queue client.
package com.huawei.it.eip.ump.common.exception;

public class UmpException extends Exception {
	private static final long serialVersionUID = 1L;

	public UmpException(String message, Throwable cause) {
		super(message, cause);
	}
}
