/*
 * Publishes entity event data to a message queue on behalf of a configured listener. It loads the
 * listener, the publisher it points to and the queue server named by the publisher's group. When
 * multi_line is true the whole list becomes one message; otherwise each element is published
 * separately. Each payload passes through the listener's format script and then the publisher's. A
 * string or null result from either script ends the chain, and any other result is written as
 * JSON. The return value comes from MQUtil.publish, and 0 means nothing was sent.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class EntityEventPublisher {
	static {
		Functions.init();
	}
	
	public static long publish(long listenerId, List<?> list) {
		DynamicObject listener = BusinessDataServiceHelper.loadSingle(listenerId, "isc_mq_bill_data_pub");
		long publisherId = D.l(listener.get("message_queue_id"));
		DynamicObject publisher = BusinessDataServiceHelper.loadSingle(publisherId, "isc_mq_publisher");
		
		long serverId = D.l(publisher.get("group_id"));
		MessageQueueServer server = MessageQueueManager.get(serverId);
		
		if(publisher.getBoolean("multi_line")) {
			return innerPublish(list, listener, publisher, server);
		} else {
			return publishMultiple(list, listener, publisher, server);
		}
	}

	/**
	 * Returns the last non-zero result: results 5, 0, 7 give 7, and if every item is skipped the
	 * result is 0.
	 */
	private static long publishMultiple(List<?> list, DynamicObject listener, DynamicObject publisher, MessageQueueServer server) {
		long r = 0L;
		for(Object item : list) {
			long t = innerPublish(item, listener, publisher, server);
			if(t != 0L) {
				r = t;
			}
		}
		return r;
	}

	private static long innerPublish(Object data, DynamicObject listener, DynamicObject publisher, MessageQueueServer server) {
		String s = serialize(data, listener, publisher);
		if(s != null) {
			// The producer tag is "E:" plus the listener number, cut to 50 characters.
			String data_producer = StringUtil.trim("E:" + listener.getString("number"),50);
			return MQUtil.publish(s, server, publisher, data_producer);
		}
		return 0L;
	}
	
	private static String serialize(Object data, DynamicObject listener,
			DynamicObject publisher) {
		// A null result from a script means the message is skipped, because innerPublish then
		// returns 0. A String result is sent as it is, and the publisher's script is not run.
		String script = getScript(listener);
		if (script != null) {
			data = executeScript(data, script);
			if(data == null || data instanceof String) {
				return (String) data;
			}
		}
		script = getScript(publisher);
		if (script != null) {
			data = executeScript(data, script);
			if(data == null || data instanceof String) {
				return (String) data;
			}
		}
		return Json.toString(data, true);
	}
	
	private static Object executeScript(Object data,
			String script) {
		Map<String, Object> ctx = new HashMap<>();
		ctx.put("$data", data);
		Object value = Script.compile(script).eval(ctx);
		return value;
	}

	/**
	 * The column ending in _tag takes precedence, and the plain format_script column is used only
	 * when D.s of the tag gives null.
	 */
	private static String getScript(DynamicObject o) {
		String script = D.s(o.getString("format_script_tag"));
		if (script == null) {
			script = D.s(o.getString("format_script"));
		}
		return script;
	}
}
