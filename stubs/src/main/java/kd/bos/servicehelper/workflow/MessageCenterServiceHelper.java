// Stand-in for the host platform's API (kd.bos): the message centre; this host has no user inbox, so a message is written to the log under a new id.
package kd.bos.servicehelper.workflow;

import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
	private static final Log log = LogFactory.getLog(MessageCenterServiceHelper.class);

	public static long sendMessage(MessageInfo msg) {
		long id = IDService.get().genLongId();
		log.info("message " + id + ": " + msg);
		return id;
	}
}
