/*
 * Splits a comma-separated recipient list into user ids and sends them one message-center message
 * titled by the notice's msg_title.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

/**
 * 连接通知: 按 "姓名(用户ID),姓名(用户ID)" 格式的接收人发送消息中心消息.
 */
public final class MessageNoticeUtil {

	private MessageNoticeUtil() {
	}

	public static void sendCosmicMessage(String persons, String content, DynamicObject notice) {
		List<Long> userIds = new ArrayList<Long>();
		for (String user : persons.split(",")) {
			int i = user.indexOf('(');
			int j = user.indexOf(')', i + 1);
			// The id is the text between the first '(' and the next ')', and an entry without both
			// is used whole, so "Li(1001),1002" gives id texts "1001" and "1002".
			String id = i >= 0 && j > i ? user.substring(i + 1, j) : user;
			if (!id.trim().isEmpty()) {
				userIds.add(D.l(id.trim()));
			}
		}
		// No message is sent when no id was found.
		if (!userIds.isEmpty()) {
			MessageSender.send(userIds, D.s(notice.get("msg_title")), content);
		}
	}
}
