package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.connector.EventBindingCache;
import kd.isc.iscb.util.db.DbUtil;

/**
 * Captures an operation on host bills for the triggers bound to it: the data is stored as events (T_ISCB_CON_EVT_QUE)
 * and pushed to the triggers asynchronously by {@link PushDataJobHandler}.
 */
public class RegisterOpActionQueue {

	public static void execute(String entity, String operation, DynamicObject[] objects) throws SQLException {
		if (objects == null || objects.length == 0) {
			return;
		}
		List<EventBindingCache.EventArgs> triggers;
		Connection cn = new SelfConnection();
		try {
			triggers = EventBindingCache.get(RequestContext.get().getAccountId(), cn, entity, operation);
		} finally {
			DbUtil.close(cn);
		}
		if (!triggers.isEmpty()) {
			RegisterOpActionQueueX.saveBillData(entity, operation, objects, triggers);
		}
	}

	/** an event was stored (state R): it is delivered by the push job once the storing transaction is committed */
	static void pushData(EventBindingCache.EventArgs args, String data, String eventId) {
		PushDataJobHandler.dataArrived();
	}
}
