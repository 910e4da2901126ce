/*
 * Turns a service flow's notification settings into messages sent when a process instance
 * completes, fails or is terminated. getServiceFlowMessage loads the flow's active notification
 * rows and files a MessageInfo under each event named in the row's execute field. A caller wraps a
 * MessageInfo in CompiledMessageInfo with a script context, which compiles recipient variables,
 * title and content once. buildMessageAndSend then evaluates them against an Execution, merges
 * fixed and evaluated recipients through getMessagePerson, and hands the message to the
 * MessageType named by the target system.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.script.Script;

/**
 * 消息中心工具类
 *
 */
@SuppressWarnings("unchecked")
public class SfMessageUtil implements Const {

	private static final Log logger = LogFactory.getLog(SfMessageUtil.class);

	public static Map<Event, List<MessageInfo>> getServiceFlowMessage(long flowId) {

		// Loads only notifications for this flow whose status is "1"; a flow with none gives an
		// empty map.
		QFilter[] qFilters = QFilterUtil.builder().put("flow", "=", flowId).put("status", "=", "1").build();
		DynamicObject[] msgObjs = BusinessDataServiceHelper.load("isc_flow_notification", "id,flow,execute,"
				+ "target_system,notice_method,recipient,recipient_noterp,recipientvar_erp,recipientvar_noterp,title,content", qFilters);
		Map<Event, List<MessageInfo>> msgMap = new HashMap<>();
		for (DynamicObject msg : msgObjs) {
			parseEvent(msg, msgMap);
		}
		return msgMap;
	}

	private static void parseEvent(DynamicObject msg, Map<Event, List<MessageInfo>> msgMap) {
		String execute = msg.getString("execute");
		// Matching is by substring of the enum names, so a row with execute "Complete,Failed" is
		// added under both ON_COMPLETED and ON_SUSPENED, each time as a separate MessageInfo.
		// Failed maps to ON_SUSPENED, matching MessageProcessState.
		if (execute.contains(MessageProcessState.Complete.name())) {
			createAndAdd(msg, msgMap, Event.ON_COMPLETED);
		}
		if (execute.contains(MessageProcessState.Failed.name())) {
			createAndAdd(msg, msgMap, Event.ON_SUSPENED);
		}
		if (execute.contains(MessageProcessState.Terminated.name())) {
			createAndAdd(msg, msgMap, Event.ON_TERMINATED);
		}
	}

	private static void createAndAdd(DynamicObject msg, Map<Event, List<MessageInfo>> msgMap, Event event) {

		// Lists are created on first use, so only events with at least one notification appear as
		// keys.
		List<MessageInfo> msgObjList = msgMap.computeIfAbsent(event, k -> new ArrayList<>());
		msgObjList.add(new MessageInfo(msg));
	}

	/**
	 * 获取接收人信息
	 * 
	 * @param compiledInfo 接收人信息
	 * @param e
	 * @return
	 */
	public static List<Long> getMessagePerson(CompiledMessageInfo compiledInfo, Execution e) {

		// Fixed recipients come first, then ids evaluated from variable scripts. The list is not
		// de-duplicated, so a person named both ways appears twice.
		MessageInfo info = compiledInfo.messageInfo;
		List<Long> recipients = new ArrayList<>();
		if (info.recipient != null) {
			recipients.addAll(info.recipient);
		}
		if (info.recipient_noterp != null) {
			recipients.addAll(info.recipient_noterp);
		}
		if (!compiledInfo.innerRecipientVariableFormats.isEmpty()) {
			List<Long> inner_person = parsePerson(compiledInfo.innerRecipientVariableFormats, e);
			// A warning is logged when no id is found or fewer ids than configured variables come
			// back, but the ids found are still added. A script yielding a collection can return
			// more ids than variables, which keeps this count check from firing.
			if (inner_person.isEmpty() || info.recipientvar_erp.size() > inner_person.size()) {
				logger.warn(String.format("根据苍穹用户（变量）:%s,获取到的实际变量值为：%s", info.recipientvar_erp.toString(), inner_person.toString()));
			}
			recipients.addAll(inner_person);
		}
		if (!compiledInfo.outerRecipientVariableFormats.isEmpty()) {
			List<Long> outer_person = parsePerson(compiledInfo.outerRecipientVariableFormats, e);
			if (outer_person.isEmpty() || info.recipientvar_noterp.size() > outer_person.size()) {
				logger.warn(String.format("根据非苍穹用户（变量）:%s,获取到的实际变量值为：%s", info.recipientvar_noterp.toString(), outer_person.toString()));
			}
			recipients.addAll(outer_person);
		}
		return recipients;
	}


	/**
	 * Each script is evaluated against the execution. A null result adds nothing, and a script
	 * that throws is logged and skipped so the remaining scripts still run.
	 */
	private static List<Long> parsePerson(Set<Script> vars, Execution e) {
		List<Long> ids = new ArrayList<>();
		Object id = null ;
		for (Script script : vars) {
			try {
	            id = script.eval(e);
	            if(id!=null) {
	            	selectAndAddPersonIds(id, ids);
	            }
            } catch (Exception err) {
	            logger.warn(String.format("人员变量解析错误，当前人员变量为：%s,解析之后人员为：%s", script.toString(),id),err);
            }
		}
		return ids;
	}

	private static void selectAndAddPersonIds(final Object id, List<Long> ids) {
	    // A map contributes its "id" entry when D.l of it is nonzero, and a collection is walked
	    // recursively. Any other value is added through D.l without a zero check. For example,
	    // [{id=5},{id=0},7] adds 5 and 7.
	    if(id instanceof Map) {
	    	Map map = (Map)id;
	    	long tmp = D.l(map.get("id"));
	    	if(tmp != 0) {
	    		ids.add(tmp);
	    	}
	    } else if(id instanceof Collection) {
	    	Collection tmp = ((Collection) id);
	    	for (Object o : tmp) {
				selectAndAddPersonIds(o, ids);
			}
	    } else {
	    	ids.add(D.l(id));
	    }
    }

	/**
	 * Holds a MessageInfo with its recipient variables, title and content compiled against one
	 * context; build it once, then call buildMessageAndSend for each execution.
	 */
	public static class CompiledMessageInfo {

		private MessageInfo messageInfo;
		private Set<Script> innerRecipientVariableFormats;
		private Set<Script> outerRecipientVariableFormats;
		private Format titleFormat;
		private Format contentFormat;

		private static final String DEFAULT_CONTENT = "#{$process.flow.name}（#{$process.flow.number}）：状态 : #{$process.state}，由#{$process.creator.name} 在 #{$process.created_time} 发起。";

		private static final String DEFAULT_TITLE = "服务流程“#{$process.flow.name}”通知";

		public CompiledMessageInfo(MessageInfo messageInfo, Map<String, Object> ctx) {
			this.messageInfo = messageInfo;
			this.innerRecipientVariableFormats = compilePersons(this.messageInfo.recipientvar_erp, ctx);
			this.outerRecipientVariableFormats = compilePersons(this.messageInfo.recipientvar_noterp, ctx);
			// An empty title or content falls back to the defaults, which show the flow name,
			// number, state, creator and creation time.
			this.titleFormat = Format.parse(StringUtils.isEmpty(messageInfo.title) ? DEFAULT_TITLE : messageInfo.title, ctx);
			this.contentFormat = Format.parse(StringUtils.isEmpty(messageInfo.content) ? DEFAULT_CONTENT : messageInfo.content, ctx);
		}

		private Set<Script> compilePersons(Set<String> recipientVars, Map<String, Object> ctx) {

			Set<Script> scripts = new HashSet<>(recipientVars.size());
			// Each configured variable expression is compiled once here, so sending only evaluates
			// it.
			for (String person : recipientVars) {
				Script personFormat = Script.compile(person, ctx);
				scripts.add(personFormat);
			}
			return scripts;
		}

		public void buildMessageAndSend(Execution e) {
			MessageType.Message message = new MessageType.Message();
			message.setFinalMsgTitle(titleFormat.translate(e));
			message.setFinalMsgContent(contentFormat.translate(e));
			message.setNoticeMethod(messageInfo.channel);
			message.setRecipients(getMessagePerson(this, e));
			message.setContentUrl(getQuickUrl(e.getRuntime().getId()));
			// The target system string selects the MessageType by constant name via valueOf, and
			// that type sends the message over the notice method set above.
			MessageType.valueOf(messageInfo.target_system).send(message);
		}

		//获取流程实例详情链接
		private String getQuickUrl(String id) {
			StringBuilder url = new StringBuilder();
			// Links to the isc_sf_proc_inst form for this runtime id, opened as a modal.
			url.append(UrlService.getDomainContextUrl()).append("?formId=").append("isc_sf_proc_inst").append("&pkId=").append(id)
					.append("&openStyle=modal");
			return url.toString();
		}
	}

	/**
	 * Parsed form of one notification row: fixed recipient ids, variable expressions, and message
	 * texts.
	 */
	public static class MessageInfo {

		private String target_system;
		private String channel;
		private Set<Long> recipient;
		private Set<Long> recipient_noterp;
		private Set<String> recipientvar_erp;
		private Set<String> recipientvar_noterp;
		private String title;
		private String content;

		MessageInfo(DynamicObject msg) {

			this(msg.getString("target_system"), msg.getString("notice_method"), msg.getString("recipient"), msg.getString("recipient_noterp"),
					msg.getString("recipientvar_erp"), msg.getString("recipientvar_noterp"), msg.getString("title"), msg.getString("content"));
		}

		MessageInfo(String target_system, String channel, String recipient, String recipient_noterp, String recipientvar_erp,
				String recipientvar_noterp, String title, String content) {

			this.target_system = target_system;
			this.channel = channel;
			this.recipient = spiltUserIds(recipient);
			this.recipient_noterp = splitUserPhone(recipient_noterp);
			this.recipientvar_erp = getVars(recipientvar_erp);
			this.recipientvar_noterp = getVars(recipientvar_noterp);
			this.title = title;
			this.content = content;

		}

		/**
		 * Each comma-separated entry must hold a number in parentheses, so
		 * "user(1001),other(1002)" gives {1001, 1002}. An entry without parentheses or with
		 * non-numeric text between them throws.
		 */
		private Set<Long> spiltUserIds(String recipient) {

			Set<Long> ids = new HashSet<>();
			if (StringUtils.isEmpty(recipient)) {
				return ids;
			}
			String[] users = recipient.split(",");
			if (users.length > 0) {
				for (String user : users) {
					ids.add(Long.valueOf(user.substring(user.indexOf('(') + 1, user.indexOf(')'))));
				}
			}
			return ids;
		}

		private Set<Long> splitUserPhone(String recipient_noterp) {
			Set<Long> phones = new HashSet<>();
			if (StringUtils.isEmpty(recipient_noterp)) {
				return phones;
			}
			// Entries are semicolon-separated, and the second comma field of each is passed
			// through D.l, so "a,12;b,34" uses "12" and "34". An entry with no comma throws.
			String[] userPhones = recipient_noterp.split(";");
			if (userPhones.length > 0) {
				Arrays.asList(userPhones).forEach(person -> phones.add(D.l(person.split(",")[1])));
			}
			return phones;
		}

		private Set<String> getVars(String varStr) {

			if (StringUtils.isEmpty(varStr)) {
				return new HashSet<>();
			}
			// Variables are semicolon-separated, and repeated expressions collapse into one set
			// element.
			String[] vars = varStr.split(";");
			return new HashSet<>(Arrays.asList(vars));
		}

	}

	// 流程实例的属性
	public enum SfProperty {
		/**
		 * Each constant pairs a process expression path, as written inside #{...} in the default
		 * title and content, with its display label.
		 */
		number("$process.flow.number", "编码"),
		name("$process.flow.name", "名称"),
		state("$process.state", "执行状态"),
		version("$process.flow.version", "版本号"),
		creator("$process.creator.name", "发起人"),
		modifier("$process.modifier.name", "修改人"),
		created_time("$process.created_time", "创建时间");

		private final String pro;
		private final String desc;

		SfProperty(String pro, String desc) {

			this.pro = pro;
			this.desc = desc;
		}

		public String getDesc() {

			return this.desc;
		}

		public String getPro() {

			return this.pro;
		}
	}
	//消息触发类型
	public enum MessageProcessState {
		Failed(Event.ON_SUSPENED, "已失败"), 
		Complete(Event.ON_COMPLETED, "已结束"),
		Terminated(Event.ON_TERMINATED, "已撤销");

		private Event event;

		private String desc;

		MessageProcessState(Event event, String desc) {

			this.event = event;
			this.desc = desc;
		}

		public static String getStateByEvent(Event event) {

			// Returns the label of the first state bound to the given event, so ON_SUSPENED gives
			// "已失败"; events not listed give null.
			for (MessageProcessState state : MessageProcessState.values()) {
				if (state.event == event) {
					return state.desc;
				}
			}
			return null;
		}

	}

}
