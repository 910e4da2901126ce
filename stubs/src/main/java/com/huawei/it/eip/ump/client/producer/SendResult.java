// Stand-in for the MQS client (com.huawei.it.eip.ump, served by no registry): the outcome of sending a message.
package com.huawei.it.eip.ump.client.producer;

public class SendResult {
	private final boolean success;
	private final String info;

	public SendResult(boolean success, String info) {
		this.success = success;
		this.info = info;
	}

	public boolean isSuccess() { return success; }

	public String toString() {
		return "SendResult{success=" + success + ", " + info + "}";
	}
}
