/*
 * Exposes a message publishing topic to flow scripts as a one-argument function. The function
 * publishes the given data to the topic's server and configuration under the current request
 * user's name, and any other argument count throws.
 */
package kd.isc.iscb.platform.core.sf.res;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.cache.data.PublishTopicSchema;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.script.core.NativeFunction;

public class MqPubTopicResource extends Resource {

	public MqPubTopicResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		return new NativeFunction() {
			@Override
			public String name() {
				return MqPubTopicResource.this.name();
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				if (args.length != 1) {
					throw new IllegalArgumentException("消息发布主题函数只允许一个参数：需要发布的数据。");
				}
				PublishTopicSchema pubTopic = PublishTopicSchema.get(getId());
				String s;
				// Maps and lists are serialized to JSON with fastjson; any other value is sent as
				// its toString() text, so a plain string is published unchanged.
				if (args[0] instanceof Map || args[0] instanceof List) {
					s = JSON.toJSONString(args[0]);
				} else {
					s = args[0].toString();
				}
				return MQUtil.publish(s, pubTopic.getServer(), pubTopic.getConfig(),
						RequestContext.get().getUserName());
			}
		};
	}

}
