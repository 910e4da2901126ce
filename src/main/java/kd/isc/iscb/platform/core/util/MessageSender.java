/*
 * Sends a message-type notification under a fixed tag to the given users and returns what
 * MessageCenterServiceHelper.sendMessage returns.
 */
package kd.isc.iscb.platform.core.util;

import java.util.List;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 向系统用户发送消息中心消息.
 */
public final class MessageSender {

	private MessageSender() {
	}

	public static long send(List<Long> userIds, String title, String content) {
		MessageInfo info = new MessageInfo();
		info.setType("message");
		info.setUserIds(userIds);
		info.setTag("集成云");
		info.setTitle(title);
		// Content passes through StringUtil.trim with a limit of 1000.
		info.setContent(StringUtil.trim(content, 1000));
		return MessageCenterServiceHelper.sendMessage(info);
	}
}
