// Stand-in for the MQS client (com.huawei.it.eip.ump, served by no registry): a message (business id, tags, body).
package com.huawei.it.eip.ump.common.message;

public class Message {
	private String businessId, tags;
	private byte[] body;

	public String getBusinessId() { return businessId; }
	public void setBusinessId(String businessId) { this.businessId = businessId; }
	public String getTags() { return tags; }
	public void setTags(String tags) { this.tags = tags; }
	public byte[] getBody() { return body; }
	public void setBody(byte[] body) { this.body = body; }
}
