// Stand-in for the host platform's API (kd.bos): this host has no SMS gateway; a short message is written to the log.
package kd.bos.servicehelper.message;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;

public class MessageServiceHelper {
	private static final Log log = LogFactory.getLog(MessageServiceHelper.class);

	public static void sendShortMessage(ShortMessageInfo msg) {
		log.info("short message to " + msg.getPhone() + ": " + msg.getMessage());
	}
}
