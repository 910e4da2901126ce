/*
 * Turns an MQ publish node into a MessagePublisherApplication. parse checks that the node names an
 * integration object and a publish topic. It resolves the topic alias to a flow resource that must
 * be an MqPubTopicResource with an existing, enabled topic record, and compares that record's id
 * with the id saved on the node. It then confirms the integration-object variable exists and
 * registers the application with the resource, the variable name, the raw batch size string and
 * the field entries.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.MqPubTopicResource;
import kd.isc.iscb.platform.core.sf.runtime.n.MessagePublisherApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class MessagePublisherParser implements NodeParser {
	private static final String PUB_TOPIC = "pub_topic";
	private static final String META_DATA = "meta_data";
	private static final String FIELDS_ENTRY = "entryentity_field";
	private static final String TITLE = "title";
	private static final String BATCH_SIZE = "batch_size";

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		FlowBuilder flowBuilder = node.getFlowBuilder();
		String title = D.s(item.get(TITLE));
		// Only the presence of these keys is checked; the casts below assume their values are
		// maps.
		if (item.get(META_DATA) == null) {
			throw new KDBizException("Mq发送节点［" + title +
					"］的集成对象为必填项。");
		}
		if (item.get(PUB_TOPIC) == null) {
			throw new KDBizException("Mq发送节点［" + title +
					"］的发布主题为必填项。");
		}
		Map<String, Object> metaData = (Map<String, Object>) item.get(META_DATA);
		Map<String, Object> pubTopic = (Map<String, Object>) item.get(PUB_TOPIC);
		Resource topicRes = ServiceFlowParser.getResource(flowBuilder, D.s(pubTopic.get("var")), node.getTitle());
		// An alias that resolves to nothing also fails here, since instanceof is false for null.
		if (!(topicRes instanceof MqPubTopicResource)) {
			throw new KDBizException("节点［" + title + "］资源类别不正确，应为发布主题!");
		}
		DynamicObject topic = ((MqPubTopicResource) topicRes).getDynamicObject();
		if (topic == null) {
			throw new KDBizException("节点［" + title + "］发布主题不存在!");
		}
		boolean enable = topic.getBoolean("enable");
		if (!enable) {
			throw new KDBizException("节点［" + title + "］发布主题未启用!");
		}

		validateObject(title, pubTopic, topic, topic.get("name"), topic.get("id"), pubTopic.get("name"), pubTopic.get("id"));

		// The batch size is passed on as a string and is neither parsed nor range-checked here.
		String batch_size = D.s(item.get(BATCH_SIZE));
		List<Map<String, Object>> fields = (List<Map<String, Object>>) item.get(FIELDS_ENTRY);
		String var = D.s(metaData.get("var"));
		checkVariables(node, var, title);
		Resource res = ServiceFlowParser.getResource(node.getFlowBuilder(), D.s(pubTopic.get("var")), node.getTitle());
		Application app = new MessagePublisherApplication(res, var, batch_size, fields);
		node.biz(app);
	}

	/**
	 * Fails when the id stored on the node differs from the id of the topic the flow's resource
	 * points to; for example, resource topic 100 against node topic 101 throws, naming both. Only
	 * the two ids decide the outcome, and the name and id parameters only feed the message.
	 */
	private void validateObject(String title, Map<String, Object> pubTopic, DynamicObject topic, Object topicName, Object topicId, Object pubName, Object pubId) {
		long resTopicId = D.l(topic.get("id"));
		long nodeTopicId = D.l(pubTopic.get("id"));
		if (resTopicId != nodeTopicId) {
			throw new IllegalArgumentException("请检查［" + title + "］节点的设置，"
					+ "是否流程属性更改了资源但此节点未相应调整。"
					+ "节点当前引用的资源是[" + topicName + "（" + topicId + "）"
					+ "]，而流程引入的资源是[" + pubName + "（" + pubId + "）]");
		}
	}

	/**
	 * Throws when the integration-object variable is not visible from this node.
	 */
	private void checkVariables(NodeBuilder node, String varName, String title) {
		VariableBuilder srcVariable = node.getVariable(varName);
		if (srcVariable == null) {
			throw new KDBizException("节点 (" + title + ") ,来源数据变量(" + varName + ")不存在");
		}
	}
}
