/*
 * Sends a notification whose recipients are the message's configured people plus those resolved at
 * run time from recipient expressions. The title and content formats are filled in from the
 * execution just before sending. The message object belongs to this application and is reused by
 * every invocation, so the added recipients are temporary: the original recipient set is copied
 * first and restored in a finally block.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.format.Format;

public class NoticeSenderApplication implements Application {

    private MessageType messageType;
    private MessageType.Message message;
    private Format msgTitleFmt;
    private Format msgContentFmt;

    public NoticeSenderApplication(MessageType messageType, Format msgTitleFmt, Format msgContentFmt, MessageType.Message message) {
        this.messageType = messageType;
        this.msgTitleFmt = msgTitleFmt;
        this.msgContentFmt = msgContentFmt;
        this.message = message;
    }

    @Override
    public void compile(VariableScope scope) {

    }

    @Override
    public void invoke(Execution e) {
        // 添加变量的人员到原来配置的人员中
        List<ExprGetter> recipientsVar = this.message.getRecipientsVar();
        Set<Long> recipients = this.message.getRecipients();
        // Snapshot taken before any additions, so the finally block can restore the configured
        // recipients.
        List<Long> tempRecipients = new ArrayList<>(recipients);
        try {
        for (ExprGetter exprGetter : recipientsVar) {
            Object value = exprGetter.get(e);
            try {
                // A map value is read through its id entry; an id that comes out as 0 is thrown so
                // it is reported as a bad value below.
                if (value instanceof Map) {
                    Map map = (Map) value;
                    long pid = D.l(map.get("id"));
                    if (pid == 0) {
                        throw new RuntimeException();
                    }

                    recipients.add(pid);
                    continue;
                }
                // A list value adds each element as a recipient and skips the single-value path.
                if (value instanceof List) {
                    List value1 = (List) value;
                    for (Object val : value1) {
                        recipients.add(D.l(val));
                    }
                    continue;
                }
                long pid = D.l(value);

                recipients.add(pid);
            } catch (Exception ex) {
                StringBuilder sb = new StringBuilder();
                sb.append("通知节点的接收人变量: ");
                sb.append(exprGetter);
                sb.append(" 取到的值不正确，实际值为:");
                sb.append(value);
                sb.append("请确认该变量的取值为苍穹的人员或者是手机号码。");
                throw new UnsupportedOperationException(sb.toString(), ex);
            }
        }

        // Title and content are set on the shared message right before send, so each send uses
        // this execution's values.
        this.message.setFinalMsgTitle(msgTitleFmt.translate(e));
        this.message.setFinalMsgContent(msgContentFmt.translate(e));
        this.messageType.send(this.message);
        } finally {
        // 由于这里使用的是消息对象的原生的收件人，并添加了新的收件人，
        // 这里将原生的收件人再重新添加，释放刚增加的收件人
        message.resetRecipients(tempRecipients);
        }
    }
}
