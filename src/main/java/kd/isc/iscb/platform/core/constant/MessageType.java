/*
 * Sends a notification to a set of recipients through the channel and notice method chosen on the
 * enum constant. The one constant, COSMIC, handles only the "system_message" method. It splits
 * recipients into phone-number-shaped IDs, which get a short message, and the rest, which get a
 * message-center message as user IDs. Message is a mutable holder that callers fill through
 * setters before calling send. Its Context text prefixes every log line that send writes.
 */
package kd.isc.iscb.platform.core.constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public enum MessageType {
    /**
     * The first pair is this channel's code and display label, and the array lists the notice
     * methods it supports as code/label pairs; the constructor folds that array into the types
     * map.
     */
    COSMIC(new Pair("COSMIC", "当前苍穹"), new Pair[]{new Pair("system_message", "系统消息")}) {
        public void send(MessageType.Message message) {
            // Any other notice method falls through and nothing is sent, so recipients and content
            // are read only on this path.
            if ("system_message".equals(message.noticeMethod)) {
                // Recipients must have been set before send, since the set is sized and iterated
                // here without a null check.
                Set<Long> recipients = message.recipients;
                String msgContent = message.getFinalMsgContent();
                List<String> recipient_phone = new ArrayList(recipients.size());
                List<Long> recipient_sys = new ArrayList(recipients.size());
                Iterator<Long> iterator = recipients.iterator();

                // 手机号形式的接收人发短信，其余按系统用户发消息
                while(iterator.hasNext()) {
                    Long recipient = iterator.next();
                    // The decimal form of each ID is tested as an 11-digit mobile number with
                    // leading 1 and second digit 3–9. For example, 13812345678 goes to the phone
                    // list, while 1234567 or 12345678901 goes to the user list. Any ID that
                    // happens to fit the pattern is texted rather than messaged.
                    if (String.valueOf(recipient).matches("^1[3-9]\\d{9}$")) {
                        recipient_phone.add(String.valueOf(recipient));
                    } else {
                        recipient_sys.add(recipient);
                    }
                }

                if (recipient_phone.size() > 0) {
                    ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
                    shortMessageInfo.setMessage(msgContent);
                    shortMessageInfo.setPhone(recipient_phone);
                    // The log line shows the untrimmed content; the trim on the next line happens
                    // after logging, so the text actually sent is capped at 400 characters.
                    MessageType.log.info(message.getContext().text + " 待发送的短信消息体：" + shortMessageInfo);
                    shortMessageInfo.setMessage(StringUtil.trim(msgContent, 400));
                    MessageServiceHelper.sendShortMessage(shortMessageInfo);
                }

                if (recipient_sys.size() > 0) {
                    MessageInfo messageInfo = new MessageInfo();
                    // The user list keeps the set's iteration order, and the title and URL come
                    // straight from the Message; the fixed tag groups these messages in the
                    // message center.
                    messageInfo.setType("message");
                    messageInfo.setUserIds(recipient_sys);
                    messageInfo.setTag("集成云");
                    messageInfo.setTitle(message.getFinalMsgTitle());
                    messageInfo.setContent(msgContent);
                    messageInfo.setContentUrl(message.getContentUrl());
                    MessageType.log.info(message.getContext().text + " 待发送的消息体：" + messageInfo);
                    // As with the short message, logging sees the full content, but the message
                    // center receives at most 1000 characters.
                    messageInfo.setContent(StringUtil.trim(msgContent, 1000));
                    // The returned ID is logged only, to link this send to the message-center
                    // record; send itself returns nothing.
                    long id = MessageCenterServiceHelper.sendMessage(messageInfo);
                    MessageType.log.info(message.getContext().text + "消息中心返回的消息id:" + id);
                }
            }

        }
    };

    private Pair<String, String> name;
    private Map<String, String> types;
    private static final String PHONE_REGEX = "^1[3-9]\\d{9}$";
    private static final Log log = LogFactory.getLog(MessageType.class);

    public Pair<String, String> getName() {
        return this.name;
    }

    public Map<String, String> getTypes() {
        return this.types;
    }

    /**
     * Later pairs with a key equal to an earlier one overwrite it in the HashMap, so each
     * notice-method code maps to one label.
     */
    private MessageType(Pair<String, String> name, Pair<String, String>[] typeArray) {
        this.name = name;
        this.types = new HashMap(typeArray.length);
        Pair[] pairs = typeArray;
        int length = typeArray.length;

        for(int i = 0; i < length; ++i) {
            Pair<String, String> type = pairs[i];
            this.types.put(type.getA(), type.getB());
        }

    }

    /**
     * Each constant supplies its own delivery logic; callers pick the constant and pass a filled
     * Message.
     */
    public abstract void send(MessageType.Message message);

    public static class Message {
        private String noticeMethod;
        private Set<Long> recipients;
        private List<ExprGetter> recipientsVar;
        private String finalMsgTitle;
        private String finalMsgContent;
        private MessageType.Message.Context context;
        private String contentUrl;

        /**
         * Defaults the log prefix to the service-flow context; callers from other sources override
         * it through setContext.
         */
        public Message() {
            this.context = MessageType.Message.Context.FLOW_MESSAGE;
        }

        public String getNoticeMethod() {
            return this.noticeMethod;
        }

        public void setNoticeMethod(String noticeMethod) {
            this.noticeMethod = noticeMethod;
        }

        public Set<Long> getRecipients() {
            return this.recipients;
        }

        /**
         * Adds to any recipients already held rather than replacing them, and duplicates collapse
         * because the store is a HashSet. For example, adding [1, 2] and then [2, 3] leaves {1, 2,
         * 3}.
         */
        public void setRecipients(List<Long> recipients) {
            if (this.recipients == null) {
                this.recipients = new HashSet();
            }

            this.recipients.addAll(recipients);
        }

        /**
         * Unlike setRecipients, this discards earlier recipients and starts a new set from the
         * given list.
         */
        public void resetRecipients(List<Long> recipients) {
            this.recipients = new HashSet(recipients);
        }

        public List<ExprGetter> getRecipientsVar() {
            return this.recipientsVar;
        }

        public void setRecipientsVar(List<ExprGetter> recipients_var) {
            this.recipientsVar = recipients_var;
        }

        public String getFinalMsgTitle() {
            return this.finalMsgTitle;
        }

        public void setFinalMsgTitle(String finalMsgTitle) {
            this.finalMsgTitle = finalMsgTitle;
        }

        public String getFinalMsgContent() {
            return this.finalMsgContent;
        }

        public MessageType.Message.Context getContext() {
            return this.context;
        }

        public void setContext(MessageType.Message.Context context) {
            this.context = context;
        }

        public void setFinalMsgContent(String finalMsgContent) {
            this.finalMsgContent = finalMsgContent;
        }

        public String getContentUrl() {
            return this.contentUrl;
        }

        public void setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
        }

        /**
         * Each constant carries a readable label that send puts at the start of its log lines to
         * show which kind of caller produced the message.
         */
        private static enum Context {
            ISC_MESSAGE("启动方案"),
            FLOW_MESSAGE("服务流程"),
            LINK_MESSAGE("连接配置");

            private String text;

            private Context(String text) {
                this.text = text;
            }
        }
    }
}
