/*
 * Fans each row out to several MQ topic writers built from the consumer's publisher list. Each
 * writer is paired by index with an optional route condition. write sends a row to every writer
 * whose condition is null or matches the row; commit, rollback and close then act on all writers
 * in list order.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.dc.mq.FilterUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectWriter;

/**
 * 多主题路由输出：按路由条件把数据发送到一个或多个MQ主题。
 */
public class MMQueueWriter implements ObjectWriter<Map<String, Object>> {

	private final List<MQueueWriter> writers = new ArrayList<MQueueWriter>();
	private final List<String> conditions = new ArrayList<String>();

	public MMQueueWriter(DataCopyConsumer p) {
		List<DynamicObject> routes = p.getPublisherQueueList();
		for (DynamicObject route : routes) {
			// Each writer is told the total number of routes.
			writers.add(new MQueueWriter(p, route.getDynamicObject("publisher"), routes.size()));
			conditions.add(D.s(route.get("condition")));
		}
	}

	@Override
	public void write(Map<String, Object> row) {
		for (int i = 0; i < writers.size(); i++) {
			String condition = conditions.get(i);
			// A null condition always routes, so one row can reach several writers.
			if (condition == null || FilterUtil.matches(condition, row)) {
				writers.get(i).write(row);
			}
		}
	}

	@Override
	public void commit() {
		for (MQueueWriter w : writers) {
			w.commit();
		}
	}

	@Override
	public boolean rollback(Throwable error) {
		boolean r = false;
		for (MQueueWriter w : writers) {
			// The non-short-circuit |= makes every writer roll back; the result is true if any of
			// them reported true.
			r |= w.rollback(error);
		}
		return r;
	}

	public void close() {
		try {
			for (MQueueWriter w : writers) {
				w.close();
			}
		} finally {
			// Runs even when a writer's close throws.
			MQueueWriter.disposeForMultiTopicMode();
		}
	}
}
