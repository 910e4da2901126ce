// Stand-in for the host platform's API (kd.bos): a message for the host's message centre.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {
	private String type, tag, title, content, contentUrl;
	private List<Long> userIds;

	public void setType(String type) { this.type = type; }
	public void setTag(String tag) { this.tag = tag; }
	public void setTitle(String title) { this.title = title; }
	public void setContent(String content) { this.content = content; }
	public void setContentUrl(String contentUrl) { this.contentUrl = contentUrl; }
	public void setUserIds(List<Long> userIds) { this.userIds = userIds; }

	public String toString() {
		return "{type=" + type + ", tag=" + tag + ", users=" + userIds + ", title=" + title + ", content=" + content + ", url=" + contentUrl + "}";
	}
}
