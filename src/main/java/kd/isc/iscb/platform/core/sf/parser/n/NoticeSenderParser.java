/*
 * Turns a notice-sender node's configuration map into a NoticeSenderApplication attached to the
 * node. parse first runs validateData, which rejects the node when required fields are missing. It
 * then merges the two fixed-recipient strings and the two recipient-variable strings. buildMessage
 * pulls numeric ids out of the recipient text and resolves each variable into an ExprGetter
 * against the node's flow builder. Title and content both go through Format.parse with one shared,
 * empty context map.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.NoticeSenderApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.StringUtil;

public class NoticeSenderParser implements NodeParser, Const {

	/**
	 * Matches a run of digits directly enclosed in parentheses, without the parentheses
	 * themselves, so "userA(12);userB(34)" yields "12" and "34"; an empty pair "()" also matches,
	 * as an empty string.
	 */
	private static final Pattern ID_REGEX = Pattern.compile("(?<=\\()[0-9]*?(?=\\))");

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		validateData(item);
		// String.valueOf turns an absent key into the text "null", which is why the checks below
		// compare against that text as well as blanks.
		String targetSystem = String.valueOf(item.get("target_system"));
		String noticeMethod = String.valueOf(item.get("notice_method"));
		String recipient = String.valueOf(item.get("recipient"));
		String recipient_noterp = String.valueOf(item.get("recipient_noterp"));
		String recipientvar_erp = String.valueOf(item.get("recipientvar_erp"));
		String recipientvar_noterp = String.valueOf(item.get("recipientvar_noterp"));
		String msgTitle = String.valueOf(item.get("msg_title"));
		String msgContent = String.valueOf(item.get("msg_content"));
		// The two recipient strings are joined with no separator; buildMessage reads only the
		// parenthesised ids from the result, and "null" text adds no ids.
		if (isNullStr(recipient_noterp)) {
			recipient = recipient + recipient_noterp;
		}
		String recipientvar = "";
		// The first variable list gets a trailing ";" so that the second starts a new element:
		// "a;b" plus "c" becomes "a;b;c".
		if (isNullStr(recipientvar_erp)) {
			recipientvar = recipientvar_erp;
			if (!recipientvar.endsWith(";"))
				recipientvar = recipientvar + ';';
		}
		if (isNullStr(recipientvar_noterp)) {
			recipientvar = recipientvar + recipientvar_noterp;
		}

		Map<String, Object> ctx = new HashMap<String, Object>();
		FlowBuilder flowBuilder = node.getFlowBuilder();
		node.biz(
				new NoticeSenderApplication(MessageType.valueOf(targetSystem), Format.parse(msgTitle, ctx), Format.parse(msgContent, ctx),
						buildMessage(noticeMethod, recipient, recipientvar, flowBuilder)));
	}

	// true when the value is neither blank nor the text "null"
	private boolean isNullStr(String value) {
		return value.trim().length() > 0 && !"null".equals(value);
	}

	private MessageType.Message buildMessage(String noticeMethod, String recipent, String recipientvar, FlowBuilder flowBuilder) {
		MessageType.Message message = new MessageType.Message();
		message.setNoticeMethod(noticeMethod);
		Matcher idMatcher = ID_REGEX.matcher(recipent);
		List<Long> ids = new ArrayList<Long>();
		while (idMatcher.find()) {
			ids.add(Long.parseLong(idMatcher.group()));
		}
		message.setRecipients(ids);

		// split drops trailing empty elements, but an empty string still yields one empty element,
		// so one getter is built even when no variables are configured.
		String[] vars = recipientvar.split(";");
		List<ExprGetter> getters = new ArrayList<ExprGetter>(vars.length);
		for (String var : vars) {
			getters.add(ServiceFlowParser.parseExprGetter(flowBuilder, var));
		}
		message.setRecipientsVar(getters);

		return message;
	}

	private void validateData(Map<String, Object> item) {
		StringBuilder sb = new StringBuilder();
		if (item.get("target_system") == null)
			sb.append("消息接收系统不能为空；");
		if (item.get("notice_method") == null)
			sb.append("通知方式不能为空；");
		if (StringUtil.isEmpty(D.s(item.get("msg_title"))))
			sb.append("通知标题不能为空；");
		if (StringUtil.isEmpty(D.s(item.get("msg_content"))))
			sb.append("通知内容不能为空；");
		// Failures are collected first so that a single exception, prefixed with the node title,
		// lists every missing field at once.
		if (sb.length() > 0) {
			StringBuilder tmp = new StringBuilder();
			tmp.append("节点[").append(item.get("title")).append("] 中的").append(sb);
			throw new KDBizException(tmp.toString());
		}
	}
}
