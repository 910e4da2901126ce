package kd.isc.iscb.platform.core.connector.self;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * The operation business rule ISCEventInterceptor that {@link EventRegister} binds to operations of host entities: hands the
 * operated records to ISC; when that fails, sends them to the queue iscb.isc_event_exception ({@link EventExceptionConsumer}).
 */
public class ISCEventInterceptor extends AbstractOperationServicePlugIn {
	private static final Log LOGGER = LogFactory.getLog(ISCEventInterceptor.class);

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] objects = e.getDataEntities();
		if (objects == null || objects.length == 0) {
			return;
		}
		String entity = objects[0].getDataEntityType().getName();
		try {
			RegisterOpActionQueue.execute(entity, e.getOperationKey(), objects);
		} catch (Exception ex) {
			LOGGER.warn("单据事件处理失败，转入消息队列重试：" + entity + "." + e.getOperationKey(), ex);
			Map<String, Object> msg = new HashMap<String, Object>();
			msg.put("entity", entity);
			msg.put("operation", e.getOperationKey());
			msg.put("data", objects);
			MessagePublisher pub = MQFactory.get().createSimplePublisher("iscb", "isc_event_exception");
			try {
				pub.publish(msg);
			} finally {
				pub.close();
			}
		}
	}
}
